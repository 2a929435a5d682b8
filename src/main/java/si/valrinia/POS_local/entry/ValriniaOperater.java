package si.valrinia.POS_local.entry;

/**
 * An operator who may log in to the till: one record of Users.txt, or a local operator
 * (then the password is null and is checked against the local operator store).
 */
public class ValriniaOperater {
	public String username;
	public String password;
	public String taxnum;
	public boolean admin;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setTaxnum(String taxnum) {
		this.taxnum = taxnum;
	}
}
