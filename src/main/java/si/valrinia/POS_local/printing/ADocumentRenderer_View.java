/*
 * Builds and wires the renderer's screen: create sets the layout and finds the document text view,
 * then setViews attaches listeners that forward back, print and the two settings buttons to the
 * owning activity. The header and footer buttons pass a persistence key from ADocumentRenderer
 * together with field labels, which are the same strings DocumentComposer reads as map keys.
 * setLinesToView turns composed lines into preview text.
 */
package si.valrinia.POS_local.printing;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import si.valrinia.POS_local.R;

class ADocumentRenderer_View {

    ADocumentRenderer activity;

    Button btnPrint;
    Button btnNastavitve;
    boolean isRacun = false;

    TextView tvDocument;


    public ADocumentRenderer_View(ADocumentRenderer activity) {
        this.activity = activity;
    }


    /**
     * create must run before setLinesToView, because tvDocument is only assigned here.
     */
    void create(){
        activity.setContentView(R.layout.activity_a_document_renderer);
        tvDocument = activity.findViewById(R.id.tvDocument);
        setViews();
    }

    void setViews(){

        activity.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        btnPrint = activity.findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onPrintBtnClick();
            }
        });

        activity.findViewById(R.id.btnNastaviGlavoDokumenta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onModifyFields(ADocumentRenderer.PERSIST_INVOICE_HEADER,
                        //Note: do not alter these string literals here or anywhere else without understanding what it ACTUALLY does in the CustAlertDialog.
                        Arrays.asList("Ime podjetja", "Naslov", "Poštna številka", "Mesto", ADocumentRenderer.HEADER_FIELD_DODATNO)
                );
            }
        });

        activity.findViewById(R.id.btnNastaviZakljucekDokumenta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These seven labels are the keys addStaticFooter reads in this order; a label
                // whose value is empty is left out of the printed footer.
                activity.onModifyFields(ADocumentRenderer.PERSIST_INVOICE_FOOTER,
                        //Note: do not alter these string literals here or anywhere else without understanding what it ACTUALLY does in the CustAlertDialog.
                        Arrays.asList("Vrstica 1", "Vrstica 2", "Vrstica 3", "Vrstica 4", "Vrstica 5", "Vrstica 6", "Vrstica 7")
                );
            }
        });
    }

    /**
     * DocumentPreviewText turns the printer markup into readable text; invalidate asks for a
     * redraw.
     */
    void setLinesToView(ArrayList<String> lines){
        tvDocument.setText(DocumentPreviewText.of(lines));
        tvDocument.invalidate();
    }


}
