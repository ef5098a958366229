/*
 * Adapts a jcifs SmbFile, for a file or folder reached over SMB, to the FileManager operations:
 * read and write streams, metadata queries, deletion, and navigation to the parent folder through
 * SMBDirectoryManager. Each constructor builds the SmbFile once and each later method delegates to
 * it, so no method should be called after close(), which clears that reference.
 */
package velvinex.database.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Управление файлами и папками в SMB.
 */
public class SMBFileManager extends FileManager {

    /**
     * Файл или папка.
     */
    private SmbFile smbFile;

    /**
     * Путь файла или папки SMB
     */
    private String path;
    private String name;

    /**
     * Менеджер файла по пути папки и имени.
     */
    public SMBFileManager(String dirPath, String name) throws Exception {
        path = dirPath + name;
        this.name = name;
        smbFile = new SmbFile(path);
    }
    public SMBFileManager(String path) throws Exception {
        this.path = path;
        if (!path.startsWith("smb://")) {
            this.path = "smb://" + path;
        }
        smbFile = new SmbFile(this.path);
        name = smbFile.getName();
    }

    @Override
    public Date getModificationTime(){
        return new Date(smbFile.getDate());
    }

    // Произвольный доступ для SMB не поддерживается.
    @Override
    public RandomAccessFile getRandomAccess(String r) throws Exception {
        // Callers receive null rather than an exception and must check for it.
        return null;
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws Exception {
        return new SmbFileOutputStream(smbFile, append);
    }

    /**
     * Получить входящий поток.
     */
    @Override
    public InputStream getInputStream() throws Exception {
        return new SmbFileInputStream(smbFile);
    }

    /**
     * Путь файла.
     */
    @Override
    public String getPath() {
        return path;
    }

    /**
     * Путь папки файла.
     */
    @Override
    public String getDirPath() {
        // A null parent is reported as ".".
        return smbFile.getParent() == null ? "." : smbFile.getParent();
    }

    /**
     * Получить папку файла.
     */
    @Override
    public DirectoryManager getDir() {
        try {
            return new SMBDirectoryManager(getDirPath());
        } catch (Exception e) {
             // The checked exception is wrapped because this override declares none.
             throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean exists() throws Exception {
        return smbFile.exists();
    }

    // Только для чтения
    @Override
    public boolean isReadOnly() {
		try {
			// SmbException is rethrown unchecked since the override declares no checked
			// exceptions.
			return !smbFile.canWrite();
		} catch (SmbException e) {
			throw new RuntimeException(e);
		}
    }

    @Override
    public boolean isDirectory() {
		try {
			return smbFile.isDirectory();
		} catch (SmbException e) {
			throw new RuntimeException(e);
		}
    }

    @Override
    public void delete() throws Exception {
        smbFile.delete();
    }

    @Override
    public void close() {
        smbFile = null;
   }
}
