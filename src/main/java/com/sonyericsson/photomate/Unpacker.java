package com.sonyericsson.photomate;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Handles unpacking of binary packages.
 */
public final class Unpacker implements Runnable { 

    /* BEGIN constants for state info */
    private static final int INITIALIZED = 1;
    /**
     * state is static and so shared by every Unpacker. While one unpack is RUNNING, further unpack
     * calls are ignored; DONE lets the next call start.
     */
    private static final int RUNNING = 2;
    private static final int DONE = 3;

    private static final int MODE_NOOP = 0;
    private static final int MODE_FILESYSTEM = 1;
    private static final int MODE_RMS_RECIPE = 4;
    /* END constants for state info */    

    private String sourcePath;
    private String outputDir;
    private byte[] binaryData; // Storage for binary data of the package
    private int mode = MODE_NOOP; // Unpack mode
    private static volatile int state = INITIALIZED;

    /**
     * A package is recognised only if its header text contains one of these markers. Otherwise no
     * header is returned and nothing is unpacked.
     */
    private static final String[] markers = {
        "PhotoMate binary package",
        "Vitamin binary package"
    };

    /**
     * Unpacks a binary. 
     * This method can be called from everywhere. It runs the unpacking in a new thread
     * unless told to run it in the calling thread.
     * @param sourceBinary the binary data.
     * @param sourceName the original name of the package
     * @param outputDir where to output the split files
     * @param runInSameThread runs unpack in the calling thread or in a new thread
     */
    public static final void unpack(byte[] sourceBinary, String sourceName, String outputDir, boolean runInSameThread) {
        boolean free;
        // Checked and set at once, so two callers cannot both start
        synchronized (Unpacker.class) {
            free = state != RUNNING;
            state = RUNNING;
        }
        if (free) {

            // Only MODE_RMS_RECIPE is used here, so run() takes the in-memory path;
            // MODE_FILESYSTEM reads sourcePath, which the constructor never sets.
            Unpacker unpacker = new Unpacker(sourceBinary, sourceName, outputDir, Unpacker.MODE_RMS_RECIPE);
            if (runInSameThread) {
                // Run in the calling thread
                unpacker.run();
            } else {
                Thread unpackerThread = new Thread(unpacker);
                unpackerThread.start();
            }
        } else {
            System.out.println("Unpacker occupied. Ignoring call.");
        }
    }

    /**
     * Fields are filled only for MODE_RMS_RECIPE; with any other mode binaryData and outputDir
     * stay null.
     */
    private Unpacker(byte[] sourceBinary, String sourceName, String outputDir, int mode) {

        this.mode = mode;

        /* Initialize data from binary */
        if (this.mode == MODE_RMS_RECIPE) {
            this.binaryData = sourceBinary;
            // Output directory is named after the package file, without extension
            int slash = sourceName.lastIndexOf('/') + 1;
            // Example: sourceName "dl/pkg.v2.bin" gives "pkg", cut at the first dot. No separator
            // is inserted, so outputDir must end with "/": "x/" becomes "x/pkg".
            String fileName = sourceName.substring(slash, sourceName.length());
            if (fileName.indexOf(".") != -1) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }
            this.outputDir = outputDir + fileName;            
        }
    }

    public final void run() {
        if (mode == MODE_FILESYSTEM) {
            /* Unpack content of local binary into file system, from recipe */
            String header = readHeader(sourcePath);
            if (header.length() != 0) {
                String[] dataInfo = parseFileList(header);
                String[] fileNames = parseFileNames(dataInfo);
                int[] fileSizes = parseFileSizes(dataInfo);
                // The file data starts right after the header, so its character count is used as a
                // byte offset; each header character must be one byte.
                int offset = header.length();
                unpackToFileSystem(sourcePath, offset, fileSizes, fileNames);
            }
        } else if (mode == MODE_RMS_RECIPE) {
            try {
                if (binaryData != null) {
                    String header = extractHeader(binaryData);
                    if (header.length() != 0) {
                        String[] dataInfo = parseFileList(header);
                        String[] fileNames = parseFileNames(dataInfo);
                        int[] fileSizes = parseFileSizes(dataInfo);
                        unpackToStore(binaryData, header.length(), fileSizes, fileNames);
                        System.gc();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // This task is done
        System.out.println("Unpacker done");
        mode = MODE_NOOP;
        // Set even after a caught failure, so the next unpack call is accepted.
        state = DONE;
    }

    /**
     * Reads a module header from file.
     * @param sourceUri Full uri to a package file.
     * @return The read header from the source. 
     */
    private static String readHeader(String sourceUri) {
        // Reads 1024-byte chunks until the end marker appears. The result ends with "<-Binary data
        // follows-> | ". It is empty when the first chunk holds no package marker, and it is
        // whatever was read if the stream ends first.
        boolean newModuleArchive = false;

        String header = "";

        InputStream is = null;
        int quickLength = 1024;
        byte[] quickBytes = new byte[quickLength];
        int totalLength = 0;

        try {
            FileConnection fc = (FileConnection) Connector.open(sourceUri);
            is = fc.openInputStream();
            // FileConnection allows closing the connection while a stream is open; the stream
            // keeps working until it is closed itself.
            fc.close();
            fc = null;

            totalLength = is.read(quickBytes);
            String temp = new String(quickBytes);

            for (int i = 0; i < markers.length; i++) {
                if (temp.indexOf(markers[i]) != -1) {
                    newModuleArchive = true;
                    break;
                }
            }

            if (newModuleArchive) {
                header += temp;

                // The whole header may fit in the first chunk; cut it there so no binary data is
                // kept.
                if (header.indexOf("<-Binary data follows-> | ") != -1) {
                    header = header.substring(0, (header.indexOf("<-Binary data follows-> | ") + "<-Binary data follows-> | ".length()));
                }

                // Keep reading until the end marker of the header is found
                do {
                    // read() returned -1: the stream ended before the end marker, so the partial
                    // header is returned.
                    if (totalLength == -1) {
                        is.close();
                        return header;
                    }

                    totalLength = is.read(quickBytes);
                    temp = new String(quickBytes);
                    header += temp;
                } while (header.indexOf("<-Binary data follows-> | ") == -1);

                header = header.substring(0, (header.indexOf("<-Binary data follows-> | ") + "<-Binary data follows-> | ".length()));
            }
            is.close();
            is = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return header;
    }

    /**
     * Extracts a module header from a binary string.
     * @param sourceBinary the package data
     * @return the header, or an empty string if none is found
     */
    private static String extractHeader(byte[] sourceBinary) {
        // The header is the prefix up to and including the end marker, or empty if either marker
        // is missing.
        String temp = new String(sourceBinary);
        String header = "";

        boolean newModuleArchive = false;

        for (int i = 0; i < markers.length; i++) {
            if (temp.indexOf(markers[i]) != -1) {
                newModuleArchive = true;
                break;
            }
        }

        if (newModuleArchive) {
            if (temp.indexOf("<-Binary data follows-> | ") != -1) {
                header = temp.substring(0, (temp.indexOf("<-Binary data follows-> | ") + "<-Binary data follows-> | ".length()));
            }
        }

        return header;
    }

    /**
     * Parses the recipe-based header.
     * @param source the header text
     * @return the file entries of the header
     */
    private static String[] parseFileList(String source) {
        // Entries follow the "<-File information follows-> | " marker, which must be present.
        // Example: "... | Filename: a.png, Size: 12 | Filename: b.png, Size: 3 | " gives "a.png,
        // Size: 12 | " and "b.png, Size: 3 | ". Text before the first "Filename: " is dropped.
        String fileList = source.substring(source.indexOf("<-File information follows-> | "), source.length());
        String[] parts = StringUtils.split(fileList, "Filename: ");
        String[] data = new String[parts.length - 1];

        for (int i = 1; i < parts.length; i++) {
            data[i - 1] = parts[i];
            parts[i] = null;
        }

        parts = null;
        return data;
    }

    /**
     * Help function to parse out the filenames in the recipe-based header.
     * @param source the file entries of the header
     */
    private static String[] parseFileNames(String[] source) {
        String[] fileNames = new String[source.length];
        String[] parts;

        for (int i = 0; i < fileNames.length; i++) {
            parts = StringUtils.split(source[i], ",");
            // The name is everything before the first comma, so names cannot contain commas.
            fileNames[i] = parts[0].trim();
        }

        parts = null;
        return fileNames;
    }

    /**
     * Help function to parse out file sizes in the recipe-based header.
     * @param source the file entries of the header
     */
    private static int[] parseFileSizes(String[] source) {
        int[] fileSizes = new int[source.length];
        String tempString;
        String tempString2;
        String tempString3;
        String[] parts;

        for (int i = 0; i < fileSizes.length; i++) {

            parts = StringUtils.split(source[i], ",");
            tempString = parts[1].trim();
            // Example: entry "a.png, Size: 12 | " gives parts[1] "Size: 12 |" after trim, and the
            // text between "Size: " and " |" is 12.
            tempString2 = tempString.substring(tempString.indexOf("Size: ") + "Size: ".length());
            tempString3 = tempString2.substring(0, tempString2.indexOf(" |"));
            parts = null;
            fileSizes[i] = Integer.parseInt(tempString3.trim());
        }
        return fileSizes;
    }

    /**
     * Unpacks the files of a package file to the file system.
     * @param sourceName uri of the package file
     * @param offset length of the header
     * @param fileSizes sizes of the files
     * @param fileNames names of the files
     */
    private void unpackToFileSystem(String sourceName, int offset, int[] fileSizes, String[] fileNames) {

        // Unpacking from a file is skipped when the package was downloaded.
        if (!PhotoMate.getInstance().downloaded) {
            Log.print("unpackAllFS: " + sourceName);
            copyFilesFromFile(sourceName, offset, fileSizes, fileNames);
        }
    }

    /**
     * Copies (splits up) the files from the source package file.
     * @param sourceName uri of the package file
     * @param offset length of the header
     * @param fileSizes sizes of the files
     * @param fileNames names of the files
     */
    private void copyFilesFromFile(String sourceName, int offset, int[] fileSizes, String[] fileNames) {

        try {
            OutputStream os;
            InputStream is;

            // Create directory on file system
            FileConnection fc = (FileConnection) Connector.open(outputDir);
            // An existing file with the directory's name is replaced by a directory; an existing
            // directory is reused.
            if (fc.exists()) {
                if (!fc.isDirectory()) {
                    fc.delete();
                    fc.mkdir();
                }
            } else {
                fc.mkdir();
            }
            fc.close();
            fc = null;

            // Open input stream to read data from original file
            fc = (FileConnection) Connector.open(sourceName);
            is = fc.openInputStream();
            fc.close();
            fc = null;

            // Skip original install header
            is.skip(offset);

            int size = 0;
            String fileName = "";
            // Files follow the header back to back in header order, each taking fileSizes[i]
            // bytes. They are read before the name check so rejected entries are still consumed
            // and later files stay aligned.
            for (int i = 0; i < fileNames.length; i++) {

                fileName = outputDir + "/" + fileNames[i];
                size = fileSizes[i];
                
                byte[] buf = new byte[size];

                is.read(buf);
                if (!isContainedName(fileNames[i])) {
                    buf = null;
                    continue;
                }
                fc = (FileConnection) Connector.open(fileName);

                if (fc.exists()) {
                    fc.delete();
                }

                fc.create();
                os = fc.openOutputStream();
                fc.close();
                fc = null;

                os.write(buf);
                buf = null;
                os.close();
                os = null;
            }
            fc = null;
            is.close();
            is = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Unpacks binary data to RMS or to the file system.
     * @param sourceBinary the package data
     * @param offset length of the header
     * @param fileSizes sizes of the files
     * @param fileNames names of the files
     */
    private void unpackToStore(byte[] sourceBinary, int offset, int[] fileSizes, String[] fileNames) {

        // Downloaded packages go to RMS through ModuleLoader, others to the file system.
        if (PhotoMate.getInstance().downloaded) {
            Log.print("unpackAllRMS sourceBinary: ");
            writeFilesToRms(sourceBinary, offset, fileSizes, fileNames);
        } else {
            Log.print("unpackAllFS sourceBinary: ");
            writeFilesToDisc(sourceBinary, offset, fileSizes, fileNames);
        }
    }

    /**
     * Unpacks the binary to disc.
     * @param sourceBinary the package data
     * @param offset length of the header
     * @param fileSizes sizes of the files
     * @param fileNames names of the files
     */
    private void writeFilesToDisc(byte[] sourceBinary, int offset, int[] fileSizes, String[] fileNames) {

        try {
            OutputStream os;

            // Create directory on file system
            FileConnection fc = (FileConnection) Connector.open(outputDir);
            if (fc.exists()) {

                if (!fc.isDirectory()) {
                    fc.delete();
                    fc.mkdir();
                }
            } else {
                fc.mkdir();
            }
            fc.close();
            fc = null;

            int size = 0;
            int sourceIndex = offset;
            String fileName = "";
            System.out.print("Writing files to disc");

            for (int i = 0; i < fileNames.length; i++) {
                System.out.print(".");

                fileName = outputDir + "/" + fileNames[i];
                size = fileSizes[i];
                byte[] buf = new byte[size];

                // Copied before the name check so sourceIndex also advances past rejected entries.
                // Reading past sourceBinary throws, and the exception is caught below.
                for (int j = 0; j < size; j++) {
                    buf[j] = sourceBinary[sourceIndex];
                    sourceIndex++;
                }
                if (!isContainedName(fileNames[i])) {
                    buf = null;
                    continue;
                }
                fc = (FileConnection) Connector.open(fileName);

                if (fc.exists()) {
                    fc.delete();
                }

                fc.create();
                os = fc.openOutputStream();
                fc.close();
                fc = null;

                try {
                    os.write(buf);
                } finally {
                    os.close();
                }
                buf = null;
                os = null;
                System.out.print(":");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Unpacks the binary to RMS.
     *
     * @param sourceBinary the package data
     * @param offset length of the header
     * @param fileSizes sizes of the files
     * @param fileNames names of the files
     */
    private void writeFilesToRms(byte[] sourceBinary, int offset, int[] fileSizes, String[] fileNames) {

        int size = 0;
        int sourceIndex = offset;
        String fileName = "";
        System.out.print("Writing files to RMS");

        for (int i = 0; i < fileNames.length; i++) {

            fileName = outputDir + "/" + fileNames[i];
            size = fileSizes[i];

            byte[] buf = new byte[size];

            for (int j = 0; j < size; j++) {
                buf[j] = sourceBinary[sourceIndex];
                sourceIndex++;
            }
            if (!isContainedName(fileNames[i])) {
                buf = null;
                continue;
            }
            ModuleLoader.getInstance().writeFile(fileName, buf);
        }
    }

    /**
     * Tells whether a file name from the package header stays inside the output directory.
     * @param name the file name from the header
     * @return false if the name contains a parent directory segment
     */
    private static boolean isContainedName(String name) {
        // Backslashes count as separators too. Any ".." segment, even with spaces around it,
        // rejects the name: "a/../b" and "a\.. \b" fail, "..x" passes.
        String[] segments = StringUtils.split(name.replace('\\', '/'), "/");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].trim().equals("..")) {
                return false;
            }
        }
        return true;
    }
}
