package info.quavilor.common.typesystem;

/**
 * The kinds of server code a bucket can hold. MODULE is the code that a call of the bucket's code
 * path (/code/Foo) runs.
 */
public enum CodeType {
    INSERT, UPDATE, DELETE, VALIDATE, MODULE;

    /**
     * The path of this kind of code of the bucket, e.g. /code/Foo/insert.
     */
    public String getCodeKey(Bucket bucket) {
        return bucket.getAsCodePath() + "/" + name().toLowerCase();
    }
}
