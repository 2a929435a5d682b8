/*
 * Text layout helpers that pad strings with spaces to fixed-width printer rows: centring one
 * string, spreading two to four strings across a row, and fitting a line of up to three words.
 * Each fitting method returns its input unpadded, or joined with single spaces, when it does not
 * fit, so a result can be longer than row_length. FitLessThan4WordsToNChars works through private
 * helpers that leave their result in fitted_line, which it reads right after a true return.
 */
package si.valrinia.POS_local.order_formatting_serialization;

import java.util.ArrayList;
import java.util.Locale;

public class RowFormatter {

	public static final Locale PRINT_LOCALE = new Locale("sl", "SI");

	public int row_length;

	private String fitted_line;

	public RowFormatter(int row_length){
		this.row_length = row_length;
	}

	public String FitStringToNChars(String txt){
		if(txt.length() > row_length)
			return txt;

		// The odd space goes to the right: in a row of 32, "ABC" gets 14 spaces on the left and 15
		// on the right.
		int margin = (row_length - txt.length()) / 2;
		int margin_right = row_length - txt.length() - margin;

		return whitespace(margin) + txt + whitespace(margin_right);
	}

	public String Fit2StringToNChars(String txt1, String txt2){
		if(txt1.length() + txt2.length() > row_length)
			return txt1 + " " + txt2;

		// Both outer margins get a third of the free space and the middle gap gets the rest: in a
		// row of 32, strings of 10 and 5 chars leave 17, giving margins of 5 and a middle gap of
		// 7.
		int margin = (row_length - txt1.length() - txt2.length()) / 3;
		int margin_mid = row_length - txt1.length() - txt2.length() - margin - margin;

		return whitespace(margin) + txt1 + whitespace(margin_mid) + txt2 + whitespace(margin);
	}

	/** Title on the left, value pushed to the right edge (not centered together). */
	public String Fit2StringsToNCharsSpaceAround(String txt1, String txt2){
		if(txt1.length() + txt2.length() > row_length)
			return txt1 + " " + txt2;

		int freeSpace = row_length - txt1.length() - txt2.length();
		return txt1 + whitespace(freeSpace) + txt2;
	}

	/**
	 * Left column · center label · right value; the free space is split
	 * between the two gaps.
	 */
	public String Fit3StringsToNCharsSpaceAround(String left, String center, String right){
		int used = left.length() + center.length() + right.length();
		// The +2 reserves at least one space per gap; e.g. in a row of 32, strings of 10, 5 and 10
		// chars leave 7, split as 3 before the centre and 4 after.
		if(used + 2 > row_length)
			return left + " " + center + " " + right;

		int freeSpace = row_length - used;
		int gapBefore = freeSpace / 2;
		int gapAfter = freeSpace - gapBefore;
		return left
				+ whitespace(gapBefore)
				+ center
				+ whitespace(gapAfter)
				+ right;
	}

	/** Centered single label (section headings). */
	public String centerString(String txt){
		// Same arithmetic as FitStringToNChars.
		if(txt.length() > row_length)
			return txt;

		int margin = (row_length - txt.length()) / 2;
		int margin_right = row_length - txt.length() - margin;
		return whitespace(margin) + txt + whitespace(margin_right);
	}

	/** Right-aligned value in one column (full row width). */
	public String rightAlignString(String txt){
		if(txt.length() > row_length)
			return txt;

		return whitespace(row_length - txt.length()) + txt;
	}

	/** Four columns — extra spaces only in the gaps. */
	public String Fit4StringsToNCharsSpaceAround(
			String col1, String col2, String col3, String col4){
		int used = col1.length() + col2.length() + col3.length() + col4.length();
		// The +3 reserves one space per gap. In a row of 32, columns of 8, 4, 4 and 6 chars leave
		// 10: the first gap gets 3, and the remaining 7 split as 3 and 4.
		if(used + 3 > row_length)
			return col1 + " " + col2 + " " + col3 + " " + col4;

		int freeSpace = row_length - used;
		// first gap gets a third, the rest is split between the other two
		int firstGap = freeSpace / 3;
		int rest = freeSpace - firstGap;
		int secondGap = rest / 2;

		StringBuilder sb = new StringBuilder();
		sb.append(col1);
		sb.append(whitespace(firstGap));
		sb.append(col2);
		sb.append(whitespace(secondGap));
		sb.append(col3);
		sb.append(whitespace(rest - secondGap));
		sb.append(col4);
		return sb.toString();
	}

	public String FitLessThan4WordsToNChars(String txt){
		if(txt.length() > row_length) return txt;

		// The word tests run in this order and each splits the text again; with more than three
		// words the text comes back unchanged.
		if(FitOneWordToNChars(txt)) return fitted_line;
		if(FitTwoWordsToNChars(txt)) return fitted_line;
		if(FirThreeWordsToNChars(txt)) return fitted_line;

		return txt;
	}

	private boolean FitOneWordToNChars(String txt){
		// Lone "%" tokens are merged into a neighbouring word first, so "20 %" counts as one word.
		String[] terms = concatenatePercentSignToPreviousOrNextTerm(
				getWordsFromLine(txt));
		if(terms.length != 1) return false;

		int margin = (row_length - terms[0].length()) / 2;
		int margin_right = row_length - margin - terms[0].length();

		fitted_line = whitespace(margin) + terms[0] + whitespace(margin_right);
		return true;
	}

	private boolean FitTwoWordsToNChars(String txt){
		String[] terms = concatenatePercentSignToPreviousOrNextTerm(getWordsFromLine(txt));
		if(terms.length != 2) return false;

		int margin = row_length - terms[0].length() - terms[1].length();
		if(margin < 0)
			return false;

		fitted_line = terms[0] + whitespace(margin) + terms[1];
		return true;
	}

	private boolean FirThreeWordsToNChars(String txt){
		String[] terms = concatenatePercentSignToPreviousOrNextTerm(getWordsFromLine(txt));
		if(terms.length != 3)
			return false;

		// The gap after the middle word takes any odd space: 5 free spaces become 2 and 3.
		int margin = row_length - terms[0].length() - terms[1].length() - terms[2].length();

		// divide margin to put in between words
		fitted_line = terms[0] +
				whitespace(margin/2) +
				terms[1] +
				whitespace(margin/2 + (margin%2 != 0 ? 1 : 0))+
				terms[2];

		return true;
	}

	public static String FitTwoWordsToNChars(String f, String s, int row_width){
		int margin = row_width - f.length() - s.length();
		if(margin < 0)
			return f+" "+s;

		return f + whitespace(margin) + s;
	}

	/**
	 * A "%" token is appended to the previous term; when it comes first, it prefixes the next term
	 * instead. E.g. ["%","5"] gives ["%5"], ["5","%","x"] gives ["5%","x"], and a lone ["%"] gives
	 * an empty array.
	 */
	public static String[] concatenatePercentSignToPreviousOrNextTerm(String[] terms){
		ArrayList<String> res = new ArrayList<>();
		String pref = "";
		for(int i = 0, len = terms.length; i < len; i++){
			if("%".equals(terms[i])){
				if(res.size() > 0)
					res.set(res.size() -1, res.get(res.size() - 1)+"%");
				else
					pref="%";
			}else{
				res.add(pref+terms[i]);
				pref = "";
			}
		}

		String[] res_ = new String[res.size()];
		for(int i = 0, len = res.size(); i < len; i++)
			res_[i] = res.get(i);

		return res_;
	}

	/**
	 * Builds the string by repeated concatenation; zero or a negative len gives an empty string.
	 */
	public static String whitespace(int len){
		String r = "";
		for(int i = 0; i < len; i++)
			r+=" ";
		return r;
	}

	public static String hr(int len){
		String r = "";
		for(int i = 0; i < len; i++)
			r+="-";
		return r;
	}

	public static String[] getWordsFromLine(String txtLine) {
        // Leading whitespace makes split produce an empty first token, which passes the checks
        // below and is kept as a word, so " abc" yields two words.
        String[] tokens = txtLine.split("\\s+");
	    ArrayList<String> words = new ArrayList<>();
        for (String t : tokens) if(t !=null)
        	if(t != " " && t != "\t" && t != "\n")
        		words.add(t);

        String[] ret = new String[words.size()];
        for(int i = 0, len = words.size(); i < len; i++)
        	ret[i] = words.get(i);
        return ret;
    }
}
