/*
 * Turns one account string into operators: it splits the string into records, drops pieces with no
 * field separator, splits the fields, and skips incomplete records.
 */
package si.valrinia.POS_local.entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Parses ";"-separated "username|password|taxnum|role" records.
public final class UsersTxt {
	private static final String ENTRY_SEPARATOR = ";";
	/**
	 * Escaped because String.split takes a regular expression, and a bare | would match
	 * everywhere.
	 */
	private static final String FIELD_SEPARATOR = "\\|";
	private static final String ADMIN = "Admin";

	private static final int USERNAME = 0;
	private static final int PASSWORD = 1;
	private static final int TAX_NUMBER = 2;
	private static final int ROLE = 3;

	private UsersTxt(){}

	/** Decodes a concatenated account list into operators, skipping malformed records. */
	public static List<ValriniaOperater> parse(String usersTxt) {
		List<ValriniaOperater> operators = new ArrayList<>();
		if (usersTxt == null || usersTxt.isEmpty()) {
			return operators;
		}

		String[] entries = Arrays.stream(usersTxt.split(ENTRY_SEPARATOR))
				.filter(entry -> entry.contains("|"))
				.toArray(String[]::new);

		for (String entry : entries) {
			String[] fields = entry.split(FIELD_SEPARATOR);
			// split drops trailing empty strings, so "bob|x|" has two fields and is skipped.
			// "bob|x| " is skipped too, because its tax number is blank.
			if (fields.length < 3 || fields[TAX_NUMBER].trim().isEmpty()) {
				continue;
			}

			ValriniaOperater user = new ValriniaOperater();
			user.username = fields[USERNAME];
			user.password = fields[PASSWORD];
			user.taxnum = fields[TAX_NUMBER];
			// A record is admin only with exactly four fields and the exact text Admin.
			// "ana|pw|123|Admin" qualifies, but "ana|pw|123|admin" or a five-field record does
			// not.
			user.admin = fields.length == 4 && ADMIN.equals(fields[ROLE]);
			operators.add(user);
		}
		return operators;
	}
}
