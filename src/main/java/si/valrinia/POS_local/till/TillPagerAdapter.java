package si.valrinia.POS_local.till;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.till.screens.ArtikliFragment;
import si.valrinia.POS_local.till.screens.IskanjeFragment;
import si.valrinia.POS_local.till.screens.MizeFragment;
import si.valrinia.POS_local.till.screens.SeznamFragment;

/**
 * Pager pages for the till: the screens currently shown; pages are replaced when visibility
 * changes ({@link #setPages}).
 */
public class TillPagerAdapter extends FragmentStateAdapter {

    private final List<TillScreen> pages = new ArrayList<>();

    public TillPagerAdapter(FragmentActivity activity, List<TillScreen> pages) {
        super(activity);
        // The list is copied, so later changes to the caller's list don't reach the pager.
        this.pages.addAll(pages);
    }

    /** Current pages in display order. */
    public List<TillScreen> pages() {
        // A copy is returned, so callers can't change the pages without setPages.
        return new ArrayList<>(pages);
    }

    /** Position of a page, or -1 if not shown. */
    public int positionOf(TillScreen screen) {
        return pages.indexOf(screen);
    }

    public TillScreen screenAt(int position) {
        return (position >= 0 && position < pages.size()) ? pages.get(position) : null;
    }

    /** Replaces the pages and refreshes the whole adapter. @return true iff they changed. */
    public boolean setPages(List<TillScreen> screens) {
        // List equality is order-sensitive, so the same screens in a new order count as a change.
        if (pages.equals(screens)) return false;
        pages.clear();
        pages.addAll(screens);
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the screen, not its position, so a page keeps its fragment across
        // setPages. Reordering enum constants changes the ids.
        return pages.get(position).ordinal();
    }

    @Override
    public boolean containsItem(long itemId) {
        // This must agree with getItemId, or kept pages lose their fragments.
        for (TillScreen s : pages) if (s.ordinal() == itemId) return true;
        return false;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (pages.get(position)) {
            case MIZE:
                return new MizeFragment();
            case ISKANJE:
                return new IskanjeFragment();
            case SEZNAM:
                return new SeznamFragment();
            case ARTIKLI:
            // Any screen not listed above also gets the Artikli page.
            default:
                return new ArtikliFragment();
        }
    }
}
