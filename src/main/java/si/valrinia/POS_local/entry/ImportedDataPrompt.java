package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.PartnerStore;

/**
 * Asks the cashier whether to keep or delete the articles and partners imported from Valrinia.
 * Only imported rows are touched; articles and partners entered by hand always stay.
 */
class ImportedDataPrompt {

    private final Activity activity;

    ImportedDataPrompt(Activity activity) {
        this.activity = activity;
    }

    /**
     * Puts the question to the cashier and runs {@code onAnswered} once it has been answered
     * or found not to need answering, because nothing imported is stored.
     */
    void ask(Runnable onAnswered) {
        // Imported counts are read before the dialog is built, so the message shows the numbers at
        // the moment of asking.
        ArticleStore articles = ArticleStore.Factory.getStore(activity.getApplicationContext());
        PartnerStore partners = PartnerStore.Factory.getStore(activity.getApplicationContext());

        int nArticles = articles.countImported();
        int nPartners = partners.countImported();

        // With nothing imported there is nothing to ask, but onAnswered still runs so the caller
        // goes on either way.
        if (nArticles == 0 && nPartners == 0) {
            onAnswered.run();
            return;
        }

        // The dialog is not cancelable, so it closes only through one of the two buttons and
        // onAnswered runs exactly once.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Podatki iz Birokrata")
                .setMessage(message(nArticles, nPartners))
                .setCancelable(false)
                .setPositiveButton("Obdrži", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAnswered.run();
                    }
                })
                .setNegativeButton("Izbriši", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onAnswered runs only after both deletions have returned; if one throws,
                        // it does not run.
                        articles.deleteImported();
                        partners.deleteImported();
                        onAnswered.run();
                    }
                })
                .show();
    }

    private String message(int articles, int partners) {
        return "Na blagajni je " + articles + " artiklov in " + partners + " partnerjev, "
                + "prevzetih iz Birokrata. Samostojna blagajna jih ne bo več osveževala.\n\n"
                + "Artikli in partnerji, ki ste jih vnesli sami, ostanejo v vsakem primeru.";
    }
}
