package com.evlevo.ourgame.config

/**
 * Verzija igre.
 *
 * Format "MAJOR.MINOR.HOTFIX", gdje se MINOR prikazuje dvocifreno,
 * npr. prikaz "verzija 0.02.0 (alfa)".
 */
object Version {

    /** Drugi dio verzije; prikazuje se dvocifreno. */
    const val MINOR: Int = 2

    /** Treći dio verzije. */
    const val HOTFIX: Int = 0

    /** Prvi dio verzije. */
    const val MAJOR: Int = 0

    /**
     * Sklapa oznaku verzije: MAJOR, MINOR dopunjen na dvije cifre, pa HOTFIX.
     */
    val name: String
        get() = "$MAJOR.${MINOR.toString().padStart(2, '0')}.$HOTFIX"

    /** Oznaka verzije s razvojnim stadijem. */
    val label: String
        get() = "verzija $name (alfa)"
}
