package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;
import java.util.Set;

/**
 * The store for operators. Obtain the concrete store through {@link Factory}.
 */
public interface OperatorStore {

    /** Active operators. */
    List<OperatorRecord> getActive();

    /** All operators, deactivated ones included. */
    List<OperatorRecord> getAll();

    /** Replaces the stored operators with the given ones. */
    void replaceAll(List<OperatorRecord> operators);

    /** Stores a new operator and returns its id. */
    long insert(OperatorRecord operator);

    /** Updates a stored operator. */
    void update(OperatorRecord operator);

    /** Deactivates or reactivates one operator. */
    void setDeactivated(String username, boolean deactivated);

    /** Sets the password of one operator. */
    void setPassword(String username, String password);

    /** Sets the shown name of one operator. */
    void setName(String username, String name);

    /** The active operator with the given username, or null. */
    OperatorRecord findActive(String username);

    /** The id of the operator with this username and origin, or null without such a row. */
    Long idOf(String username, String origin);

    /** Checks the password of a local operator. */
    boolean verifyLocalPassword(String username, String password);

    /** The permission keys withheld from an operator. */
    Set<String> getWithheldPermissions(long operatorId);

    /** Saves the withheld permission keys, replacing any earlier set. */
    void setWithheldPermissions(long operatorId, Set<String> withheld);

    /** True when an operator other than {@code ownId} already uses this username. */
    boolean usernameTaken(String username, long ownId);

    /** True when documents were issued by this operator. */
    boolean hasIssuedDocuments(long operatorId);

    /** Deletes a stored operator. */
    void delete(long id);

    /** The number of stored operators, active or not. */
    int count();

    /** Resolves the process-wide store for this installation. */
    class Factory {

        private static OperatorStore instance;

        public static synchronized OperatorStore getStore(Context context) {
            if (instance == null) {
                instance = new OperatorStoreSql(context.getApplicationContext());
            }
            return instance;
        }

        /** Forget the process-wide store so the next {@link #getStore} acquires a fresh one. */
        public static synchronized void resetInstance() {
            instance = null;
        }
    }
}
