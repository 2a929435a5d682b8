package si.valrinia.POS_local.data.sqlite;

/**
 * One operator - a value carrying the fields the store reads and writes.
 */
public class OperatorRecord {

    private long id;
    private int ord;
    private String username;
    private String taxNumber;
    private boolean admin;
    private String origin = VALRINIA;
    private String passwordHash;
    private String password;
    private boolean deactivated;
    private String name;

    private OperatorRecord(int ord, String username, String taxNumber, boolean admin) {
        this.ord = ord;
        this.username = username;
        this.taxNumber = taxNumber;
        this.admin = admin;
    }

    /** The origin tag of imported operators. */
    public static final String VALRINIA = "valrinia";

    /** The origin tag of operators created on the device. */
    public static final String LOCAL = "local";

    /** An imported operator. */
    public static OperatorRecord imported(int ord, String username, String taxNumber, boolean admin) {
        return new OperatorRecord(ord, username, taxNumber, admin);
    }

    /** A new local operator carrying the plain password and its hash. */
    public static OperatorRecord local(String username, String password, String taxNumber, boolean admin) {
        OperatorRecord record = new OperatorRecord(0, username, taxNumber, admin);
        record.origin = LOCAL;
        record.passwordHash = PasswordHash.of(password);
        record.password = password;
        return record;
    }

    /** An edited local operator with the given id; it carries no password. */
    public static OperatorRecord editedLocal(long id, String username, String taxNumber, boolean admin) {
        OperatorRecord record = new OperatorRecord(0, username, taxNumber, admin);
        record.id = id;
        record.origin = LOCAL;
        return record;
    }

    /** A stored record: the persisted primary key, order, hash and origin tag. */
    static OperatorRecord stored(long id, int ord, String username, String passwordHash,
                                 String taxNumber, boolean admin, String origin) {
        OperatorRecord record = new OperatorRecord(ord, username, taxNumber, admin);
        record.id = id;
        record.passwordHash = passwordHash;
        record.origin = origin == null ? VALRINIA : origin;
        return record;
    }

    /** The persisted primary key; 0 until the store saved the record. */
    public long getId() {
        return id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public int getOrd() {
        return ord;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    /** The shown name - falls back to the username when the name is null or blank. */
    public String getName() {
        return name == null || name.trim().isEmpty() ? getUsername() : name;
    }

    /** The explicit display name or null. */
    public String getNameOrNull() {
        return name;
    }

    /** Sets the shown name; a blank one makes {@link #getName()} fall back to the username. */
    public void setName(String name) {
        this.name = name;
    }

    /** The password hash; null until a password was set. */
    String getPasswordHash() {
        return passwordHash;
    }

    /** Sets the password, keeping both its hash and the plain value. */
    public void setPassword(String password) {
        this.passwordHash = PasswordHash.of(password);
        this.password = password;
    }

    /** The plain password; may be null. */
    public String getPassword() {
        return password;
    }

    /** Keeps the plain password of a loaded operator without touching the hash. */
    void setStoredPassword(String password) {
        this.password = password;
    }

    public String getOrigin() {
        return origin;
    }

    /** True for operators created on the device. */
    public boolean isLocal() {
        return LOCAL.equals(origin);
    }

    public String getTaxNumber() {
        return taxNumber == null ? "" : taxNumber;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }
}
