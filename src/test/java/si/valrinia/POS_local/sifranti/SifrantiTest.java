/*
 * Drives the article, partner and operator list screens and their entry forms under Robolectric.
 * Each test starts from a logged-in till with the partner code list set up, and ends with service
 * mode switched off. A list screen is built with a pick or manage extra, and its RecyclerView is
 * forced through measure and layout so its rows can be read back as text. A form the screen opens
 * for a result is built from the captured intent. Once the form saves and finishes, its result
 * code and intent are handed back to the screen that opened it.
 */
package si.valrinia.POS_local.sifranti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import si.valrinia.POS_local.TestSupport;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.sifranti.operaterji.OperaterFormActivity;
import si.valrinia.POS_local.sifranti.operaterji.OperaterjiActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleActivity;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.ArticleFormActivity;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.PartnerFormActivity;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.ViesServer;
import si.valrinia.POS_local.till.TillFixture;

/** The article, partner and operator code lists: browsing, searching, picking and adding. */
@RunWith(RobolectricTestRunner.class)
public class SifrantiTest {

    /**
     * Runs before each test, so every screen opens for a logged-in user and the partner code list
     * is set up only after that login.
     */
    @Before
    public void logIn() {
        TillFixture.logIn(false);
        EntryActivity.fetchAndStoreSifrant.setupSifrantKupcev();
    }

    /**
     * Some tests switch service mode on through static calls, and switching it off here keeps it
     * from carrying into the next test.
     */
    @After
    public void serviceModeOff() {
        ServiceMode.switchOff();
    }

    /**
     * Runs every task already queued on the main looper, such as list loads the screens post,
     * without moving the looper's clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list screens keep their RecyclerView as the first child of the Items_table_buyers
     * container. Robolectric does no layout by itself, so the list is measured at exactly 1000 by
     * 4000 pixels and laid out. View holders then exist for the rows that fit, and calling this
     * again after the data changes lays out the new rows.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.Items_table_buyers)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /**
     * Returns the text of every TextView in the row, found depth first, each followed by '|', so a
     * row reads like "Kava|1,20 €|...|". If the position has no bound view holder because it lies
     * outside the laid-out area, findViewHolderForAdapterPosition gives null and this throws.
     */
    private static String rowText(RecyclerView list, int position) {
        StringBuilder text = new StringBuilder();
        collect(list.findViewHolderForAdapterPosition(position).itemView, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * setText notifies the field's TextWatchers, so a search box reacts as if the text had been
     * typed.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Holds the intent of the last form opened by form(). returnResult must deliver the result
     * against this same intent, so the two are called in pairs and in that order.
     */
    private Intent started;

    /** Starts the form the given activity opened for a result. */
    private <T extends Activity> T form(Activity from, Class<T> type) {
        // getNextStartedActivityForResult consumes the recorded start. If nothing was started
        // since the last call, it returns null and this line throws.
        started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the closed form's result back to the activity that opened it. */
    private void returnResult(Activity from, Activity form) {
        // A form whose validation failed stays open with no result set, so this check runs before
        // anything is handed back.
        assertTrue("the form closed", form.isFinishing());
        // receiveResult feeds the form's result code and data into the opener's onActivityResult.
        shadowOf(from).receiveResult(started, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
    }

    @Test
    public void articleListShowsTheCatalogueAndSearchNarrowsIt() throws Exception {
        ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class,
                new Intent().putExtra(ArticleActivity.EXTRA_PICK, true)).setup().get();
        idle();
        RecyclerView list = list(articles);
        // The stored article code list counts one row more than the articles, and the list is
        // expected to leave that row out.
        assertEquals(EntryActivity.fetchAndStoreSifrant.sifrantArtiklov.rows.size() - 1, list.getAdapter().getItemCount());
        // Because rowText ends each view's text with '|', this checks the name, the price and a
        // details line as three adjacent views.
        assertTrue(rowText(list, 0), rowText(list, 0).contains("Kava|1,20 €|101 · 22 % · 3830001"));

        type(articles, R.id.etArtikelSearch, "tort");
        // The main looper clock is moved on by 300 ms, so a search posted with that delay runs.
        // The wait then polls until exactly one row matches "tort".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.waitFor("the search", () -> list.getAdapter().getItemCount() == 1);
        // list() is called again so the narrowed list is laid out before its first holder is
        // clicked. In pick mode, the click ends the screen with that article's code, 201.
        list(articles).findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(articles).getResultCode());
        assertEquals("201", shadowOf(articles).getResultIntent().getStringExtra(ArticleActivity.EXTRA_CHOSEN_SIFRA));
    }

    @Test
    public void anArticleAddedThroughTheFormIsStoredAndListed() throws Exception {
        // Service mode is switched on before the screen is built, so the screen sees it from its
        // first layout.
        ServiceMode.switchOn();
        ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class,
                new Intent().putExtra(ArticleActivity.EXTRA_MANAGE, true)).setup().get();
        idle();
        int before = list(articles).getAdapter().getItemCount();
        articles.findViewById(R.id.btnArtikelAdd).performClick();
        ArticleFormActivity form = form(articles, ArticleFormActivity.class);

        // Without a name, price and tax rate the form stays open.
        form.findViewById(R.id.form_save).performClick();
        assertFalse(form.isFinishing());
        // The save attempt with empty fields shows the name hint rather than closing.
        assertEquals(View.VISIBLE, form.findViewById(R.id.article_name_hint).getVisibility());

        type(form, R.id.article_name, "Limonada");
        type(form, R.id.article_price, "2,40");
        ViewGroup chips = form.findViewById(R.id.article_tax_chips);
        // Tax rates are offered as chips, and only a chip whose whole text is "22" gets clicked.
        for (int i = 0; i < chips.getChildCount(); i++) {
            if ("22".equals(((TextView) chips.getChildAt(i)).getText().toString())) chips.getChildAt(i).performClick();
        }
        form.findViewById(R.id.form_save).performClick();
        returnResult(articles, form);

        // The list reloads after the result arrives, so each poll lays the list out again until it
        // shows one row more than before.
        TestSupport.waitFor("the new article in the list", () -> list(articles).getAdapter().getItemCount() == before + 1);
        // The price is stored in the same comma form that was typed, "2,40".
        assertEquals("2,40", ArticleStore.Factory.getStore(articles).search("Limonada", 0, 0).get(0).getPrice());
    }

    @Test
    public void aPartnerAddedThroughTheFormCanBePicked() throws Exception {
        BuyersActivity manage = Robolectric.buildActivity(BuyersActivity.class,
                new Intent().putExtra(BuyersActivity.EXTRA_MANAGE, true)).setup().get();
        idle();
        manage.findViewById(R.id.btnArtikelAdd).performClick();
        PartnerFormActivity form = form(manage, PartnerFormActivity.class);
        type(form, R.id.partner_name, "Gostilna Lipa");
        type(form, R.id.partner_city, "Kranj");
        type(form, R.id.partner_tax_number, "12345678");
        form.findViewById(R.id.form_save).performClick();
        // The form keeps itself open for 12345678 and accepts 12345679, so a tax number has to
        // pass the form's own check before a save goes through.
        assertFalse("an invalid tax number keeps the form open", form.isFinishing());
        type(form, R.id.partner_tax_number, "12345679");
        form.findViewById(R.id.form_save).performClick();
        returnResult(manage, form);
        // The save may finish after the result is handed back, so the test polls the store until
        // the partner appears.
        TestSupport.waitFor("the partner stored", () -> PartnerStore.Factory.getStore(manage).search("Lipa", 0).size() == 1);
        // trim() drops any padding around the stored code before it is compared with the row text
        // and with the returned extra.
        String code = PartnerStore.Factory.getStore(manage).search("Lipa", 0).get(0).getCode().trim();

        // A fresh screen in pick mode lists only the partner just added, so the list holds exactly
        // one row.
        BuyersActivity pick = Robolectric.buildActivity(BuyersActivity.class,
                new Intent().putExtra(BuyersActivity.EXTRA_PICK, true)).setup().get();
        idle();
        RecyclerView list = list(pick);
        assertEquals(1, list.getAdapter().getItemCount());
        // "\\|+" allows one or more separators after the name, so empty text views between the
        // name and the code still match. The code and the tax number share one view, and the city
        // comes after them.
        assertTrue(rowText(list, 0), rowText(list, 0).matches("Gostilna Lipa\\|+" + code + " · 12345679\\|Kranj\\|.*"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // In pick mode, clicking the row returns the partner's code as the chosen code.
        assertEquals(code, shadowOf(pick).getResultIntent().getStringExtra(BuyersActivity.EXTRA_CHOSEN_CODE));
    }

    @Test
    public void viesFillsInARegisteredCompany() throws Exception {
        // ViesServer.start runs a local server that answers lookups for the numbers registered on
        // it. The finally block stops it even when an assertion fails.
        ViesServer vies = ViesServer.start();
        try {
            vies.register("12345679", "GOSTILNA LIPA D.O.O.", "Cesta 1\n4000 KRANJ");
            PartnerFormActivity form = Robolectric.buildActivity(PartnerFormActivity.class).setup().get();
            type(form, R.id.partner_tax_number, "87654321");
            form.findViewById(R.id.partner_vies).performClick();
            // The lookup answers asynchronously. An unregistered number produces a toast and no
            // filled fields, so the test waits for any toast to appear.
            TestSupport.waitFor("the VIES answer", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Ta davčna številka ni v registru zavezancev za DDV.", ShadowToast.getTextOfLatestToast());

            type(form, R.id.partner_tax_number, "12345679");
            form.findViewById(R.id.partner_vies).performClick();
            // The city field stays empty until the registered company's answer has been applied,
            // so it serves as the signal to wait on.
            TestSupport.waitFor("the company", () -> ((TextView) form.findViewById(R.id.partner_city)).length() > 0);
            assertEquals("GOSTILNA LIPA D.O.O.", ((TextView) form.findViewById(R.id.partner_name)).getText().toString());
            // The answer's address is split at the line break. The first line becomes the street,
            // and the post code is taken from the start of the second line.
            assertEquals("Cesta 1", ((TextView) form.findViewById(R.id.partner_street)).getText().toString());
            assertEquals("4000", ((TextView) form.findViewById(R.id.partner_post_code)).getText().toString());
            // The VAT id is filled in as the tax number with an SI prefix.
            assertEquals("SI12345679", ((TextView) form.findViewById(R.id.partner_vat_id)).getText().toString());
        } finally {
            vies.stop();
        }
    }

    @Test
    public void anOperatorAddedThroughTheFormIsListed() {
        OperaterjiActivity operators = Robolectric.buildActivity(OperaterjiActivity.class).setup().get();
        // The fixture may already hold active operators, so the count is taken first and the new
        // operator is expected right after them.
        int before = OperatorStore.Factory.getStore(operators).getActive().size();
        operators.findViewById(R.id.screen_header_add).performClick();
        OperaterFormActivity form = form(operators, OperaterFormActivity.class);
        type(form, R.id.et_operater_ime, "Maja Novak");
        type(form, R.id.et_operater_uporabnisko, "maja");
        type(form, R.id.et_operater_davcna, "12345679");
        form.findViewById(R.id.form_save).performClick();
        // A name, user name and tax number alone do not save a new operator, because a password is
        // also required.
        assertFalse("a new operator needs a password", form.isFinishing());
        type(form, R.id.et_operater_geslo, "skrivnost");
        form.findViewById(R.id.form_save).performClick();
        returnResult(operators, form);
        // The list refreshes after the result is received, so the queued work is drained before
        // counting.
        idle();

        RecyclerView list = operators.findViewById(R.id.list_operaterji);
        assertEquals(before + 1, list.getAdapter().getItemCount());
        // The new operator sits at index `before`, which means it was appended after the operators
        // that were already active.
        assertEquals("Maja Novak", OperatorStore.Factory.getStore(operators).getActive().get(before).getName());
    }

    @Test
    public void onlyAnAdminMayMakeAnOperatorAdmin() {
        OperaterFormActivity form = Robolectric.buildActivity(OperaterFormActivity.class).setup().get();
        // Under the login made in logIn(), the admin checkbox starts disabled, and the test name
        // ties that to the user's rights.
        assertFalse(form.findViewById(R.id.cb_operater_admin).isEnabled());
    }
}
