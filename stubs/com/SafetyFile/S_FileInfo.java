// Stand-in for the result record of the native file-crypto engine (libSafetyFile): the decrypted bytes of a
// file and their length.
package com.SafetyFile;

public class S_FileInfo {
    public byte[] fileInfo;
    public long fileLen;

    public S_FileInfo(byte[] fileInfo, long fileLen) {
        this.fileInfo = fileInfo;
        this.fileLen = fileLen;
    }
}
