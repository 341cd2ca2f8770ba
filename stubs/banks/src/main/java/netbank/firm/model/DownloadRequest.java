/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): the request for a file held by the bank's file server. */
package netbank.firm.model;

/** Asks for the file (id and name as the bank listed them), sent in blocks of blockSize bytes from block startNum (1 = first). */
public class DownloadRequest {

    private String fileId;
    private String fileName;
    private int startNum = 1;
    private int blockSize = 4096;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getStartNum() {
        return startNum;
    }

    public void setStartNum(int startNum) {
        this.startNum = startNum;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }
}
