package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import java.io.File;
import java.io.Serializable;

/**
 * One file part of a multipart request: its bytes (or the file they come from), name and type.
 */
public class DataPart implements Serializable {
    /**
     * VolleyMultipartRequest writes only content. file is carried alongside and may stay null.
     */
    public String fileName;
    public byte[] content;
    public File file;
    public String type;

    public DataPart(String fileName, byte[] content, String type) {
        this.fileName = fileName;
        this.content = content;
        this.type = type;
    }

    public DataPart(String fileName, byte[] content, File file, String type) {
        this(fileName, content, type);
        this.file = file;
    }
}
