package si.valrinia.POS_local.ellypos.utils;

/**
 * A response whose JSON body has also been read into an object.
 */
public class HttpIOResponseEntity<TEntity> extends HttpIOResponse {
    private TEntity contentEntity;

    public TEntity getContentEntity() {
        return contentEntity;
    }

    public void setContentEntity(TEntity contentEntity) {
        this.contentEntity = contentEntity;
    }
}
