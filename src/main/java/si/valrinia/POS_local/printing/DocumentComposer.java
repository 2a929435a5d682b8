package si.valrinia.POS_local.printing;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Builds the full document in a fixed order: company header, then the body, then the footer with a
 * timestamp.
 */
class DocumentComposer {
    private Map<String, String> companyHeaderLines;
    private Map<String, String> footerLines;

    /**
     * Konstruktor razreda {@code DocumentComposer}, ki sprejme zemljevida za glavo podjetja in noge dokumenta.
     *
     * @param companyHeaderLines Zemljevid, ki vsebuje podatke za glavo podjetja.
     * @param footerLines Zemljevid, ki vsebuje vsebino noge dokumenta.
     */
    
    public DocumentComposer(Map<String, String> companyHeaderLines , Map<String, String> footerLines) {
        this.companyHeaderLines = companyHeaderLines;  // Shrani zemljevid za glavo podjetja v notranjo spremenljivko
        this.footerLines = footerLines;  // Shrani zemljevid za noge dokumenta v notranjo spremenljivko
    }
    
    /**
     * Ustvari seznam vrstic, ki predstavljajo celoten dokument, vključno z glavo, vsebino in nogo.
     *
     * @param body Seznam vrstic, ki predstavljajo glavno vsebino dokumenta.
     * @return Seznam vseh vrstic dokumenta, pripravljen za tiskanje ali prikaz.
     */
    
    public ArrayList<String> compose(List<String> body) {
        ArrayList<String> lines = new ArrayList<>();
        addCompanyHeader(lines);  // Dodaj glavo podjetja
        lines.addAll(body);        // Dodaj glavno vsebino dokumenta
        addStaticFooter(lines);    // Dodaj statično nogo dokumenta
        return lines;
    }
    
    /**
     * Doda glavo podjetja v seznam vrstic dokumenta.
     *
     * Preveri, ali so vsi potrebni ključi prisotni in niso null, nato jih doda v ustrezni vrstni red glave v seznam vrstic.
     * Če vrednost glave vsebuje znak za novo vrstico, jo razdeli in vsako vrstico doda posebej.
     *
     * @param lines Seznam vrstic, kamor se doda glava podjetja.
     * @throws IllegalArgumentException če ključi niso prisotni ali so vrednosti null.
     */
    
    private void addCompanyHeader(List<String> lines) {
        List<String> header = Arrays.asList(
                "Ime podjetja",
                "Naslov",
                "Poštna številka",
                "Mesto"
        );
    
        // Preveri, ali so vsi ključi prisotni in niso null
        if (companyHeaderLines != null)
            for (String entry : header) {
                // A missing key or a null value throws IllegalArgumentException. An empty string
                // passes and prints as an empty centred line.
                if (!companyHeaderLines.containsKey(entry) || companyHeaderLines.get(entry) == null) {
                    throw new IllegalArgumentException("The key '" + entry + "' is missing or its value is null.");
                }
            }
    
    
        // The map is read here even when the check above was skipped for a null map.
        processAndAdd(lines, companyHeaderLines.get("Ime podjetja"));
        processAndAdd(lines, companyHeaderLines.get("Naslov"));
        // Postal code and city share one line, joined by a space.
        processAndAdd(lines, companyHeaderLines.get("Poštna številka") + " " + companyHeaderLines.get("Mesto"));
    
        // The extra field is optional and is not in the required list. A null, empty or
        // whitespace-only value is left out.
        String dodatno = companyHeaderLines.get(ADocumentRenderer.HEADER_FIELD_DODATNO);
        if (dodatno != null && !dodatno.trim().isEmpty())
            processAndAdd(lines, dodatno);
    
    }
    
    /**
     * Pomožna metoda za procesiranje in dodajanje vrednosti v seznam vrstic.
     *
     * <p>
     * Metoda preveri, ali vrednost vsebuje znak za novo vrstico. Če ga vsebuje,
     * razdeli vrednost na posamezne vrstice in jih doda posebej v seznam. V nasprotnem primeru
     * doda celotno vrednost kot eno vrstico.
     * </p>
     *
     * @param lines Seznam vrstic, v katerega se dodajajo vrednosti.
     * @param value Vrednost, ki jo je potrebno procesirati in dodati v seznam vrstic.
     */
    
    private static void processAndAdd(List<String> lines, String value) {
        // The value must not be null. String.split drops trailing empty parts but keeps inner
        // ones, so "a\n\nb" gives three lines and "a\n" gives one.
        if (value.contains("\n")) {
            String[] parts = value.split("\n");
            for (String part : parts)
                lines.add("{C{C{" + part + "}C}C}");
        } else {
            lines.add("{C{C{" + value + "}C}C}");
        }
    }
    
    /**
     * Doda statično nogo dokumenta v seznam vrstic, pri čemer se osredotoča na nastavljanje vrstic in dodajanje trenutnega časa.
     *
     * <p>
     * Metoda preveri prisotnost zahtevanih ključev v zemljevidu nog (footerLines) in njihovih vrednosti.
     * Če vrednost ključa ni null ali prazen niz, jo doda v seznam vrstic.
     * Na koncu se doda še trenutni datum in čas v formatu "dd.MM.yyyy HH:mm:ss".
     *
     * @param lines Seznam vrstic, v katerega se dodajajo vrednosti nog
    * dokumenta.
     */
    
    private void addStaticFooter(List<String> lines) {
        List<String> footer = Arrays.asList("Vrstica 1"
                , "Vrstica 2"
                , "Vrstica 3"
                , "Vrstica 4"
                , "Vrstica 5"
                , "Vrstica 6",
                "Vrstica 7");
        
        if (footerLines != null) {
            for (String entry : footer) {
                // A null or empty value is skipped, while a whitespace-only value is kept. Footer
                // values are not split at newlines.
                if (footerLines.containsKey(entry) && footerLines.get(entry) != null && !footerLines.get(entry).equals("")) {
                    lines.add("{C{C{" + footerLines.get(entry) + "}C}C}");
                }
            }
        }
        Date date = new Date();
        // Uses the default locale and time zone. The time is taken on each compose, so every
        // refresh updates it.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String dateTime = sdf.format(date);
        lines.add("{C{C{" + dateTime + "}C}C}");
        lines.add("{C{C{" + "software by: www.pos-vendor.example" + "}C}C}");
    }
    
}
