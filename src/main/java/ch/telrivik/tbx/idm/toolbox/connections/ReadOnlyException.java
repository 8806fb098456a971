package ch.telrivik.tbx.idm.toolbox.connections;

/**
 * connection is a Read only connection
 */
public class ReadOnlyException extends Exception {

    private static final long serialVersionUID = -7995868515632497112L;

    public ReadOnlyException() {
        super();
    }

    /**
     * @param smsg the detail message
     */
    public ReadOnlyException(String smsg) {
        super(smsg);
    }

}
