package si.valrinia.POS_local.pricing;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The instant a price is computed for: a date, a time of day and a weekday. */
public final class PriceMoment {

  /** "yyyy-MM-dd", the format a list's validity bounds are written in. */
  public final String date;
  /** "HH:mm", the format a list's time window is written in. */
  public final String time;
  /** 1 = Monday … 7 = Sunday, matching {@link PriceList#weekdays}. */
  public final int weekday;

  private PriceMoment(String date, String time, int weekday) {
    this.date = date;
    this.time = time;
    this.weekday = weekday;
  }

  public static PriceMoment of(String date, String time, int weekday) {
    return new PriceMoment(date, time, weekday);
  }

  /** The moment right now, in the device's timezone. */
  public static PriceMoment now() {
    // A single reading of the clock feeds the date, time and weekday, so they agree across
    // midnight.
    Date now = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(now);
    // Calendar numbers Sunday 1; the weekday bits number Monday 1.
    int weekday = ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
    return new PriceMoment(
        new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(now),
        new SimpleDateFormat("HH:mm", Locale.ROOT).format(now),
        weekday);
  }
}
