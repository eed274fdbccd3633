/*
 * Lists the occupations, each with male, female and plural display names and whether a child may
 * hold it. newJob builds a fresh Job object on every call, so each villager gets its own state and
 * timers. WORK is the list of all occupations except IDLE.
 */
package com.evlevo.ourgame.jobs

/**
 * Zanimanje.
 */
enum class Occupation(
    val male: String, val female: String, val plural: String,
    val childAllowed: Boolean,
) {
    /**
     * The arguments are the male, female and plural names in that order. childAllowed is true only
     * for FORAGER, TAILOR and IDLE.
     */
    WOODCUTTER("Drvosječa", "Drvosječa", "Drvosječe", childAllowed = false),
    FISHER("Ribar", "Ribarka", "Ribari", childAllowed = false),
    FORAGER("Berač", "Beračica", "Berači", childAllowed = true),
    COOK("Kuvar", "Kuvarica", "Kuvari", childAllowed = false),
    FARMER("Ratar", "Ratarka", "Ratari", childAllowed = false),
    FORESTER("Šumar", "Šumarka", "Šumari", childAllowed = false),
    BRICKMAKER("Ciglar", "Ciglarka", "Ciglari", childAllowed = false),
    MILLER("Mlinar", "Mlinarka", "Mlinari", childAllowed = false),
    CARTER("Kočijaš", "Kočijašica", "Kočijaši", childAllowed = false),
    HERDER("Stočar", "Stočarka", "Stočari", childAllowed = false),
    MOWER("Kosač", "Kosačica", "Kosači", childAllowed = false),
    TAILOR("Krojač", "Švalja", "U šivari", childAllowed = true),
    HERBALIST("Travar", "Travarka", "Travari", childAllowed = false),
    TEACHER("Učitelj", "Učiteljica", "Učitelji", childAllowed = false),
    IDLE("Slobodan", "Slobodna", "Slobodni", childAllowed = true);

    /** Novi posao za ovo zanimanje. */
    fun newJob(): Job = when (this) {
        WOODCUTTER -> WoodcutterJob()
        FISHER -> FisherJob()
        FORAGER -> ForagerJob()
        COOK -> CookJob()
        FARMER -> FarmerJob()
        MILLER -> MillerJob()
        FORESTER -> ForesterJob()
        BRICKMAKER -> BrickmakerJob()
        CARTER -> CarterJob()
        HERDER -> HerderJob()
        MOWER -> MowerJob()
        TAILOR -> TailorJob()
        HERBALIST -> HerbalistJob()
        TEACHER -> TeacherJob()
        IDLE -> IdleJob()
    }

    companion object {
        /** Sva radna zanimanja (sva osim IDLE). */
        val WORK = entries.filter { it != IDLE }

    }
}
