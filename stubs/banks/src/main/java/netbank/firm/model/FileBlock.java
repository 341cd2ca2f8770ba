/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): one block of a file, or the refusal of a request. */
package netbank.firm.model;

/** Code {@link #OK}: block blockId (1 = first) of the file, last says it ends the file; any other code: a refusal with its message. */
public class FileBlock {

    public static final String OK = "0000";

    private String code = OK;
    private String message = "";
    private String fileName = "";
    private int blockId;
    private boolean last;
    private byte[] data = new byte[0];

    public static FileBlock refusal(String code, String message) {
        FileBlock block = new FileBlock();
        block.setCode(code);
        block.setMessage(message);
        return block;
    }

    public boolean isOk() {
        return OK.equals(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getBlockId() {
        return blockId;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
