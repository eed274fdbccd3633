/*
 * Holds the whole help text as one fixed, ordered list of topic pages, each a title plus
 * paragraphs. The object is a Kotlin singleton, so the list is built once, on first access to
 * HelpPages, and is shared by every reader after that. Nothing here is computed: the rules stated
 * in the text, such as seasons of six days or house capacities, are plain string literals and must
 * be edited by hand if game behaviour changes.
 */
package com.evlevo.ourgame.ui

/** The in-game help: a short, plain-Serbian guide organized by topic. */
object HelpPages {

    /**
     * Plain holder for one help topic, with no logic of its own. It is not a data class, so two
     * Pages with identical title and paragraphs are still unequal under == and have different hash
     * codes. Callers should compare them by title or by position in pages, not by equality. Each
     * paragraph is a separate string and is not split any further here, so the paragraphs list
     * sets how the text is broken up.
     */
    class Page(val title: String, val paragraphs: List<String>)

    val pages: List<Page> = listOf(
        Page(
            "Početak",
            listOf(
                "Dve porodice dolaze u Šumadiju. Tvoj posao je da selo preživi zime i poraste.",
                "Dole su kartice: Gradnja (šta gradiš), Ljudi (ko šta radi), Prodavnica i Igra. Tapni zgradu ili čoveka da vidiš više.",
                "Dole desno je brzina igre (II = pauza). Saveti na ekranu kažu šta je sledeće važno."
            )
        ),
        Page(
            "Hrana",
            listOf(
                "Svako pojede jedan obrok dnevno. Ribar i beračica donose sirovu hranu, a kuvarica od nje pravi obroke.",
                "Pečuraka nema zimi, pa pre zime skupi zalihu. Na njivi biraš žito, krompir, kupus, luk, papriku ili mešano.",
                "Raznovrsna hrana čuva zdravlje: što više vrsta selo jede, ređe se razboljeva (luk najviše). Kuvarica sama menja jela.",
                "U jesen kuvarica kiseli kupus za zimu. Kiseli kupus zimi čuva od bolesti, pa leti posadi dosta kupusa.",
                "Ako hrane nestane, kupi je u Prodavnici. Gladni ljudi rade sporije i mogu da umru."
            )
        ),
        Page(
            "Drvo i ogrev",
            listOf(
                "Drvoseča seče drveće i nosi trupce na panj, gde se cepa ogrev. Trupci trebaju i za gradnju.",
                "Zimi svaka kuća troši ogrev. Bez ogreva ljudi se smrzavaju, pa pre zime napuni zalihu.",
                "Trupci su celo drvo (za gradnju), a ogrev su nacepkana drva (za grejanje). Tapni gornju traku za spisak zaliha.",
                "Šumar pošumljava mesta gde je drvo posećeno, podalje od kuća, puteva i njiva.",
                "Višak trupaca možeš da pustiš niz reku na prodaju (dugme Trupci, dole). Šumar sadi nove mladice."
            )
        ),
        Page(
            "Godišnja doba",
            listOf(
                "Godina ima četiri doba po šest dana: proleće, leto, jesen i zima.",
                "Proleće i leto su za setvu, gradnju i zalihe. Na kraju proleća i leta je vašar: tu prodaješ robu.",
                "Posle desete godine dolazi i nevreme: suša, poplava ili jaka zima. Zato uvek čuvaj malo više."
            )
        ),
        Page(
            "Kuće i rast",
            listOf(
                "U drvenu kuću staje šest ljudi, u ciglenu osam. Kad je kuća puna, mladi se sele u kuću sa mestom.",
                "Prazna kuća privlači novu porodicu. Deca se rađaju kad ima hrane i mesta, i odrastaju za nekoliko godina.",
                "Ako su sve kuće pretrpane, mladi odlaze u svet. Gradi kuće na vreme."
            )
        ),
        Page(
            "Nivoi sela",
            listOf(
                "Zaselak raste u Selo, pa u Veliko selo i Varošicu. Za nivo treba dovoljno ljudi i preživljenih zima.",
                "Svaki nivo otključava nove zgrade: peć za ciglu, tor, vodenicu, trg, pijacu, spomenik i opštinu.",
                "Za varošicu sve kuće moraju biti od cigle (tapni kuću > Unapredi)."
            )
        ),
        Page(
            "Stoka i zanati",
            listOf(
                "U toru drži koko\u0161ke, ovce ili krave. Sto\u010Dar ih leti vodi na ispa\u0161u, a kosa\u010D kosi seno za zimu u senik.",
                "Tor sa koko\u0161kama ima hranilicu za \u017Eito: \u017Eito sa njive ide prvo tamo, pa kuvarice ne mogu da ga potro\u0161e.",
                "Ovce daju vunu, \u0161valje od nje \u0161iju d\u017Eempere. Ciglar u pe\u0107i pravi ciglu, mlinar melje \u017Eito.",
                "\u0160kola u\u010Di decu: \u0161kolovani ljudi rade bolje."
            )
        ),
        Page(
            "Zdravlje i požar",
            listOf(
                "Ljudi se razbole češće zimi, kad su gladni ili im je hladno. Travarka bere trave u šumi i leči ih.",
                "Lečilište čuva trave i smanjuje širenje bolesti, a bolnica još više. Stari ljudi rade sporije.",
                "Drvene kuće mogu da izgore. Bunar u blizini gasi požar."
            )
        ),
        Page(
            "Zajednica i kraj",
            listOf(
                "Spomenik zajednice daje svima bonus: rade, nose i prave više. Svaki nivo je skuplji i traži godine.",
                "Opština skuplja porez, ubrzava gradnju i privlači porodice.",
                "Kao veliko selo osnuješ novo selo u drugom kraju (Igra > Karta kraja). Sela šalju robu jedna drugima."
            )
        ),
        Page(
            "Pristani\u0161te i trgovac",
            listOf(
                "Od 12. godine, kad je selo veliko, na obali možeš da sagradiš pristanište.",
                "Trgovac plovi rekom i pristaje u proleće i jesen na nekoliko dana. Menja samo robu koja je već u pristani\u0161tu, a mesta je malo.",
                "Za robu daje dinare, trave, cigle, stoku ili retke stvari: gvozdeni alat, bolje seme i so."
            )
        )
    )
}
