/*
 * Downloads, unpacks, registers and loads content modules. It also lets the rest of the
 * application read, write, delete and test files, whether they sit on the file system or in record
 * stores. Static starters build a loader for one mode, keep it in current so cancel can reach it,
 * and run it on the caller's thread or a new one; run then branches on the mode. Steps copy the
 * shared cancelled flag into proceed before deciding whether to go on. When the application's
 * downloaded flag is set, each path maps to a record store named after its module number, and the
 * path-to-record tables are saved to the global store after each change; modules numbered below
 * moduleCount are read from bundled resources instead.
 */
package com.sonyericsson.photomate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Each instance is either the shared file helper from getInstance or one background job chosen by
 * its mode; run reads the job inputs that the static starter set.
 */
public final class ModuleLoader implements Runnable {
	
	/**
	 * Shared helper for file, image and player access, created lazily by getInstance.
	 */
	private static ModuleLoader instance;
	
	/**
	 * Chooses the branch of run; it is set only by the constructor and never changed afterward.
	 */
	private int mode;
	/**
	 * Per-job flag tested by the work loops; steps refresh it from cancelled, so a cancel seen at
	 * one checkpoint stops later steps, and cancel also clears it directly.
	 */
	private boolean proceed;
	/**
	 * List positions to download in mode 1; a single entry makes run pass autoAdvance true to
	 * onModuleReady.
	 */
	private int[] indexes;
	/**
	 * Modules to replace in mode 3 or to preload in mode 6.
	 */
	private Module[] modules;
	/**
	 * List position of the module that mode 5 starts.
	 */
	private int moduleIndex;
	
	/**
	 * Maps a record store name to a table from file path to record id. saveRmsIndex stores it as
	 * text in record 1 of the global store and loadLocalIndex parses it back, which is why ids may
	 * appear as String as well as Integer.
	 */
	public static Hashtable moduleFileHashtables = new Hashtable();

	/**
	 * Set by every constructor and used by the static starters before they construct anything, so
	 * some loader, for example the one from getInstance, must exist before the first static call.
	 */
	private static Gui mainCanvas;
	/**
	 * Shared by all jobs; cancel sets it and run clears it when a job begins.
	 */
	private static boolean cancelled;
	/**
	 * Becomes true once any download in the current mode-1 job returns no data.
	 */
	private boolean downloadFailed;
	/**
	 * True while a mode-1 download runs; cleared at its end or by cancel.
	 */
	public static boolean busy = false;

	/**
	 * The most recently started job, which is the one cancel acts on.
	 */
	private static ModuleLoader current;
	
	/**
	 * The no-argument constructor also stores itself in instance, so only the first call creates
	 * an object.
	 */
	public static final ModuleLoader getInstance(){
		if(instance == null) {
			instance = new ModuleLoader();
		}
		return instance;
	}

	/**
	 * Resets progress detail and error code, then runs the check inline or on a new thread at
	 * priority 4, one below Java's normal priority of 5.
	 */
	public static final void startUpdateCheck(boolean synchronous) {
		mainCanvas.setProgressDetail("");
		Gui.getInstance().setErrorCode(0);
		current = new ModuleLoader(2);
		current.proceed = true;
		if(!synchronous) {
			Thread thr = new Thread(current);
			thr.setPriority(4);
			thr.start();
		} else {
			current.run();
		}
	}
	
	/**
	 * Wraps the index in a one-element array, so a single download takes the batch path and gets
	 * autoAdvance.
	 */
	public static final void downloadModule(int index, boolean synchronous) {
		final int[] temp = new int[1];
		temp[0] = index;
		downloadModules(temp, synchronous);
	}

	/**
	 * The job reads the caller's array directly while it runs.
	 */
	public static final void downloadModules(int[] indexes, boolean synchronous) {
		mainCanvas.setProgressDetail("");
		mainCanvas.setErrorCode(0);
		current = new ModuleLoader(1);
		current.proceed = true;
		current.indexes = indexes;
		if(!synchronous) {
			Thread thr = new Thread(current);
			thr.setPriority(4);
			thr.start();
		} else {
			current.run();
		}
	}

	/**
	 * Starts a job that deletes, re-saves and completes each given module.
	 */
	public static final void updateModules(Module[] mods, boolean synchronous) {
		mainCanvas.setProgressDetail("");
		Gui.getInstance().setErrorCode(0);
		current = new ModuleLoader(3);
		current.proceed = true;
		current.modules = mods;
		if(!synchronous) {
			Thread thr = new Thread(current);
			thr.setPriority(4);
			thr.start();
		} else {
			current.run();
		}
	}

	/**
	 * Always runs on a new thread, even when the caller is already on one.
	 */
	public static final void loadFirstSections(Module[] modules) {
		Gui.getInstance().setErrorCode(0);
		current = new ModuleLoader(6);
		current.modules = modules;
		current.proceed = true;
		Thread thr = new Thread(current);
		thr.setPriority(4);
		thr.start();
	}

	/**
	 * Always runs on a new thread; the module is looked up by list position only when that thread
	 * runs.
	 */
	public static final void startModule(int index) {
		Gui.getInstance().setErrorCode(0);
		current = new ModuleLoader(5);
		current.moduleIndex = index;
		current.proceed = true;
		Thread thr = new Thread(current);
		thr.setPriority(4);
		thr.start();
	}
	
	/**
	 * Only sets flags; the running job stops at its next checkpoint, such as every fourth chunk in
	 * downloadBytes or the next pass of a module loop.
	 */
	public static final void cancel() {
		cancelled = true;
		if(current != null) {
			current.proceed = false;
			busy = false;
		}
	}
	
	/**
	 * Job constructor; proceed stays false until the starter sets it.
	 */
	private ModuleLoader(int mode) {
		this.mode = mode;
		mainCanvas = Gui.getInstance();
	}

	/**
	 * Singleton constructor with no mode, used only for the helper methods.
	 */
	private ModuleLoader() {
		mainCanvas = Gui.getInstance();
		instance = this;
	}

	/**
	 * Clears cancelled first, so a cancel left from an earlier job does not stop this one, then
	 * waits 100 ms before branching on mode.
	 */
	public final void run() {
		cancelled = false;
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (mode) {
		case 1: // download modules

			busy = true;
			
			downloadFailed = false;
			
			int index;
			Vector downloadedIndexes = new Vector();
			boolean first = true;
			boolean autoAdvance = false;
			Module mod;
			
			if (indexes.length == 1) {
				autoAdvance = true;
			}
			
			for (int i = 0; i < indexes.length; i++) {
				
				// Re-read on each pass, so cancel stops the batch before the next module begins.
				proceed = !cancelled;
				
				if (!proceed) {
					Log.print("DOWNLOAD_MODULE loop aborting");
					break;
				}

				Log.print("                         ");
				Log.print("------------------------");
				Log.print("STARTING MODULE DOWNLOAD");
				
				index = indexes[i];
				mainCanvas.showModuleDetail(index);
				// For batches the title gets a counter; the second of three modules shows " (2/3)"
				// after string 20.
				if (indexes.length > 1) {
					mainCanvas.progressTitle = mainCanvas.strings.getString(20) + " (" + (i + 1) + "/" + indexes.length + ")";
					mainCanvas.autoNavigate = true;
				}

				boolean result = downloadModuleInternal(index);
				Log.print("downloadModuleInternal(index) returned: " + result);
				
				if (result) {
					downloadedIndexes.addElement(new Integer(index));
					// Only the first successful module is activated, loaded and announced inside
					// the loop. If an earlier index in this batch failed, downloadFailed is
					// already true, so that module is marked inactive and loadFirstSection skips
					// it.
					if (first) {
						first = false;
						mod = mainCanvas.moduleList.getModule(index);
						Log.print("prebuffering first section 0");
						mod.setActive(!downloadFailed);
						loadFirstSection(mod);
						mainCanvas.onModuleReady(mod, autoAdvance);
					}
				}
			}

			
			proceed = !cancelled;

			if (proceed) {
				mainCanvas.progressTitle = mainCanvas.strings.getString(45);
			}
			if (proceed) {
				mainCanvas.setProgressDetail("");
			}

			Log.print("                         ");
			Log.print("FINISHING MODULE DOWNLOAD");
			
			// Meta data and the remaining first sections are handled only when no error code was
			// set during the batch; proceed is forced true so these steps run even after the loop
			// stopped.
			if (mainCanvas.getErrorCode() < 1) {
				proceed = true;

				Log.print("downloadedIndexes.size() #1: " + downloadedIndexes.size());
				
				if(downloadedIndexes.size() > 0) {
					Log.print("Setting meta information to latest");
					updateMetaInformation(downloadedIndexes);
					Log.print("meta information done");
				}

				Log.print("downloadedIndexes.size() #2: " + downloadedIndexes.size());

				if (downloadedIndexes.size() > 1) {
					Log.print("prebuffering section 0");
					// Starts at 1 because the first downloaded module was already loaded inside
					// the loop.
					for (int i = 1; i < downloadedIndexes.size(); i++) {
						index = ((Integer) downloadedIndexes.elementAt(i)).intValue();
						mod = mainCanvas.moduleList.getModule(index);
						loadFirstSection(mod);
					}
				}
			}

			busy = false;
			
			// onLoadFinished runs here only when the Gui is in state 6.
			if (mainCanvas.state == 6) {
				mainCanvas.onLoadFinished();
			}

			break;

		case 2: // check for updates

			mainCanvas.progressTitle = mainCanvas.strings.getString(45);
			mainCanvas.setProgressDetail("");
			checkForUpdates();
			mainCanvas.onLoadFinished();

			break;

		case 3: // update modules

			// Progress advances before the proceed check, so a cancelled job still counts one step
			// for the module where it stopped.
			for (int i = 0; i < modules.length; i++) {
				mainCanvas.addProgress(1);
				
				if(proceed == false) {
					break;
				}
				
				Module module = modules[i];
				// The module is unloaded before its folder is deleted and it is disabled; its
				// entry is then rewritten in the local index before completeUpdate.
				module.unload();
				deleteModule(module.getId());
				module.saveToIndexFile(mainCanvas.basePath + mainCanvas.localIndexFile);
				module.completeUpdate();
				
				System.gc();
			}
			
			mainCanvas.onLoadFinished();
			break;

		case 4: // write all modules to the local index

			for (int i = 0; i < mainCanvas.moduleList.getCount(); i++) {
				mainCanvas.moduleList.getModule(i).saveToIndexFile(
						mainCanvas.basePath + mainCanvas.localIndexFile);
			}

			break;

		case 6: // load first sections
			mainCanvas.createPlayerView();
			try {
				// Any exception stops the remaining modules and is only printed.
				for (int i = 0; i < modules.length; i++) {
					loadFirstSection(modules[i]);
				}
				Log.print("\nIOConnection.run() - Done loading modules first section");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 5: // start module
			mainCanvas.moduleList.getModule(moduleIndex).start();
			break;
		}
	}

	/**
	 * For an active module, reads basePath + module_<id>/<id>.data as UTF-8 into its document; id
	 * 3 gives "module_3/3.data". Base path and load state 0 are set only when the read succeeded,
	 * and inactive modules are skipped entirely.
	 */
	private void loadFirstSection(Module module) {
		Log.print("loadFirstSection");
		if (module.isActive()) {
			byte[] rawFile = null;
			
			int	moduleID	= module.getId();
			
			String fileName = mainCanvas.basePath + "module_" + moduleID + "/" + moduleID + ".data";
			
			try {
				rawFile = readFile(fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.print("rawFile: " + rawFile);
			
			if (rawFile != null) {
				try {
					module.setDocument(new String(rawFile, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				module.setBasePath(mainCanvas.basePath);
				module.setLoadState(0);
			}
			
			System.gc();
		}
	}
	
	
	/**
	 * Copies the bundled index at the resource root, named like localIndexFile, to path through
	 * writeFile; failures are only printed.
	 */
	private void copyResIndexFile(String path) {
		
		Log.print("copyResIndexfile");
		
		String resPath	=	"/" + mainCanvas.localIndexFile;
		
		Log.print(resPath + " -> " + path);
		
		try {
			writeFile(path, readResource(resPath));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Fetches the remote index and reads versions, names and descriptions for every list position.
	 * It then writes them into the local index for each downloaded position, which becomes active
	 * with equal local and remote versions. It returns false when either index cannot be read.
	 * Arrays are indexed by list position, so position i must match <id>i</id> in the remote
	 * index.
	 */
	private boolean updateMetaInformation(Vector indexes) {
		
		// downloadBytes returns at once when cancelled is set, so both flags are forced to allow
		// the fetch; afterwards proceed gets its old value back and cancelled is set to its
		// opposite.
		boolean localProceed = !proceed;
		
		proceed	=	true;
		cancelled	=	false;
		
		byte[] fileData = downloadBytes(mainCanvas.remoteIndexUrl, -1, 256);
		
		proceed =	!localProceed;
		cancelled	=	localProceed;
		
		if (fileData == null) {
			return false;
		}
		
		if (fileData.length == 0) {
			return false;
		}
		
		String remoteIndex = null;
		
		try {
			remoteIndex = new String(fileData, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		double[] versions		= readVersions(remoteIndex);
		Hashtable[] names		= readModuleNames(remoteIndex);
		Hashtable[] descs		= readModuleDescriptions(remoteIndex);
		
		String path		= mainCanvas.basePath + mainCanvas.localIndexFile;
		
		String localIndex = null;
		fileData = null;
		
		try {
			fileData = readFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (fileData == null) {
			return false;
		}
		
		try {
			localIndex = new String(fileData, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Module m;
		
		// Each module rewrites its own entry in the local index text; the whole text is written
		// back once after the loop.
		for (int i = 0; i < indexes.size(); i++) {
			int indexId = ((Integer) indexes.elementAt(i)).intValue();
			m	= mainCanvas.moduleList.getModule(indexId);
			m.setActive(true);
			m.setLocalVersion(versions[indexId]);
			m.setRemoteVersion(versions[indexId]);
			m.setNames(names[indexId]);
			m.setDescriptions(descs[indexId]);
			
			Log.print("Writing " + i);
			
			localIndex = m.writeToIndex(localIndex);
		}
		
		try {
			fileData = localIndex.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeFile(path, fileData);
		
		return true;
		
	}
	
	
	/**
	 * In record store mode, restores the path-to-record map from the global store, then copies the
	 * bundled index in if none is stored yet. In both modes it then parses the local index into
	 * modules.
	 */
	public final void loadLocalIndex() {
		
		try {
			// Checking the mode
			if (PhotoMate.getInstance().downloaded) /* RMS mode! */ {
				
				Log.print(" Initializing module list via RMS.");
				
				// Initializing module FS -> RMS mapper table
				String recordStoreName = "se_photomate_global";
				RecordStore rs = null;
				
				try {
					rs = RecordStore.openRecordStore(recordStoreName, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The map always lives in record 1 of the global store.
				if (rs.getNumRecords() > 0) {
					String recordString = new String(rs.getRecord(1), "utf-8");
					moduleFileHashtables = StringUtils.parseMap(recordString);
				} else {
					moduleFileHashtables = new Hashtable();
					
					String table = moduleFileHashtables.toString();
					
					// Adding the empty table's text creates record 1, which saveRmsIndex later
					// overwrites with setRecord.
					rs.addRecord(table.getBytes(), 0, table.getBytes().length);
					
				}
				
				rs.closeRecordStore();
				
				
				if (!exists(mainCanvas.basePath + mainCanvas.localIndexFile)) {
					Log.print("Copying res index to RMS");
					copyResIndexFile(mainCanvas.basePath + mainCanvas.localIndexFile);
				}
				
			} else /* FS mode! */ {
				
				Log.print(" Initializing module list via FS.");
				
			}
		} catch (Exception e) {
			System.err
					.println("ERROR while parsing local index file. Following modules will not be added.");
			System.err
					.println("Error might be caused by element mismatch or incorrect line-breaks. The application expects windows-style line breaks (LF + CR, eg. \\r\\n, not just \\n).");
			e.printStackTrace();
		}
		
		// Parsing modules
		
		String path = mainCanvas.basePath + mainCanvas.localIndexFile;
		
		// Parsing runs even if the setup above failed; a parse error is only logged.
		try {
			ModuleParser.parseModules(readFile(path));
		}
		catch(Exception ex) {
			Log.print("ModuleParser.parseModules failed");
			ex.printStackTrace();
		}
		
	}

	/**
	 * Downloads the remote index, stores each known module's remote version and saves it to the
	 * local index, then appends modules whose ids continue past the known count. An empty or
	 * failed download changes nothing, and other errors are printed.
	 */
	private void checkForUpdates() {
		try {
			proceed = true;
			Module module;
			System.out.println("checkForUpdates() getting remote index");
			byte[] fileData = downloadBytes(mainCanvas.remoteIndexUrl, -1, 256);
			
			if (fileData == null) {
				return;
			}
			if (fileData.length == 0) {
				return;
			}

			
			String indexString = new String(fileData, "UTF-8");
			
			System.out.println("checkForUpdates() looping modules");
			int i;
			for (i = 0; i < mainCanvas.moduleList.getCount(); i++) {
				module = mainCanvas.moduleList.getModule(i);
				String tag = "<id>" + module.getId() + "</id>";
				System.out.println(tag);
				
				// The version comes from the first <version> tag after this module's id tag.
				module.setRemoteVersion(Double.parseDouble(StringUtils
						.extractBetweenTags("version", indexString,
								indexString.indexOf(tag))));
				
				module.saveToIndexFile(mainCanvas.basePath + mainCanvas.localIndexFile);
			}
			
			int startIndex = 0;
			double version;
			
			// modules listed remotely beyond the known ones are added as not installed
			while (true) {
				// Ids are tried one after another from the known count, and each search starts
				// where the previous id was found, so new ids must follow in ascending order. With
				// 4 known modules and remote ids 0 to 5, modules 4 and 5 are added and the search
				// for <id>6</id> ends the loop.
				String tag = "<id>" + i + "</id>";
				System.out.println(tag);
				
				if ((startIndex = indexString.indexOf(tag, startIndex)) == -1) {
					break;
				}
				
				System.out.println("Module found");
				
				version = Double.parseDouble(StringUtils.extractBetweenTags("version", indexString, startIndex));
				
				// New modules start inactive with local version 0.0, are saved to the local index
				// and appended to the list.
				module = new Module();
				module.setId(i);
				module.setActive(false);
				module.setRemoteVersion(version);
				module.setLocalVersion(0.0);
				module.saveToIndexFile(mainCanvas.basePath + mainCanvas.localIndexFile);
				mainCanvas.moduleList.addModule(module);
				i++;
			}
			
			System.out.println("Last module not found, breaking");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	


	/**
	 * Downloads module_<id>.bin, replaces the module folder with its unpacked content, deletes the
	 * archive and registers the module when its folder exists. It returns proceed, so false means
	 * an error or a cancel at any step.
	 */
	private boolean downloadModuleInternal(int moduleId) {
		
		String binFileName = "module_" + moduleId + ".bin";
		String binFilePath = mainCanvas.basePath + binFileName;
		String destDir = mainCanvas.basePath + "module_" + moduleId + "/";
		String fileUrl = mainCanvas.modulesUrl + binFileName;
		
		byte[] data = null;
		
		long freeSpace = 0;
		if (proceed) {
			System.out.println("calculating free space");
			freeSpace = freeSpace(mainCanvas.basePath);
			System.out.println("Free space in " + mainCanvas.basePath + " = "
					+ StringUtils.formatSize(freeSpace));
		}
		
		if (!proceed) {
			System.out.println("-downloadModuleInternal cancelling at 0-");
		}
		
		if (proceed) {
			System.out.println("calling downloadBytes()");
			// The free space passed on limits the download to 90% of what the target reports.
			data = downloadBytes(fileUrl, freeSpace, 256);
		}
		
		if (!proceed) {
			System.out.println("-downloadModuleInternal cancelling at 1-");
		}
		
		// A null result covers errors and cancels alike; downloadFailed records it for run.
		if (data == null) {
			System.err
					.println("ERROR: Connection or download error, aborting work.");
			System.err.println("error is = " + mainCanvas.getErrorCode());
			proceed = false;
			downloadFailed = true;
		}
		
		if (!proceed) {
			System.out.println("-downloadModuleInternal cancelling at 2-");
		}
		
		if (proceed) {
			System.out.println("deleting if already existed");
			// The old folder is removed before unpacking, so no files from the earlier version
			// remain beside the new ones.
			deletePath(destDir);
		}
		
		if (!proceed) {
			System.out.println("-downloadModuleInternal cancelling at 3-");
		}
		
		// Re-reading cancelled can undo the false set after a failed download; the null check
		// below sets it false again in that case.
		proceed = !cancelled;
		
		if (proceed) {
			if (data != null) {
				System.out.println("calling unpack()");
				Unpacker.unpack(data, binFileName, mainCanvas.basePath, true);
			} else {
				proceed = false;
			}
		}
		
		if (!proceed) {
			System.out.println("-downloadModuleInternal cancelling at 4-");
		}
		
		// The archive path is deleted whether or not unpacking ran.
		deletePath(binFilePath);
		
		if (!proceed) {
			System.out.println("-downloadModuleInternal cancelling at 5-");
		}
		
		proceed = !cancelled;
		
		if (proceed) {
			// Registration depends on the folder existing after unpacking; a missing folder still
			// returns true when nothing was cancelled.
			if (isAvailable(destDir)) {
				System.out.println(destDir
						+ " existed - registering in application");
				registerModule(moduleId);
			}
		}
		
		if (proceed) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns one version per list position, taken from the first <version> after <id>i</id>; with
	 * 3 known modules the remote index needs ids 0, 1 and 2.
	 */
	private static double[] readVersions(String indexStr) {
		System.out.println("remoteIndex size " + indexStr.length());
		
		double[] result = new double[mainCanvas.moduleList.getCount()];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = Double.parseDouble(StringUtils.extractBetweenTags(
					"version", indexStr, indexStr.indexOf("<id>" + i + "</id>")));
		}
		
		return result;
	}
	
	/**
	 * For each list position, finds <id>i</id> starting from the previous match, so ids must
	 * appear in ascending order, then passes the text from the next <name> onward to
	 * parseTagValues.
	 */
	private static Hashtable[] readModuleNames(String indexStr) {
		
		Hashtable[] result = new Hashtable[mainCanvas.moduleList.getCount()];
		
		int startIndex = 0;
		
		for (int i = 0; i < result.length; i++) {
			
			startIndex = indexStr.indexOf("<id>" + i + "</id>", startIndex);
			
			startIndex = indexStr.indexOf("<name>", startIndex);
			
			String moduleString = indexStr.substring(startIndex);
			
			result[i]	= ModuleParser.parseTagValues(moduleString);
			
		}
		
		return result;
		
	}
	
	
	/**
	 * The same walk as readModuleNames, but each module's text starts at its next <description>
	 * tag.
	 */
	private static Hashtable[] readModuleDescriptions(String indexStr) {
		
		Hashtable[] result = new Hashtable[mainCanvas.moduleList.getCount()];
		
		int startIndex = 0;
		
		for (int i = 0; i < result.length; i++) {
			
			startIndex = indexStr.indexOf("<id>" + i + "</id>", startIndex);
			
			startIndex = indexStr.indexOf("<description>", startIndex);
			
			String moduleString = indexStr.substring(startIndex);
			
			result[i]	= ModuleParser.parseTagValues(moduleString);
			
		}
		
		return result;
		
	}
	
	
	/**
	 * Fetches fileUrl into memory and feeds progress to mainCanvas. It checks cancelled before
	 * connecting, after connecting, before reading and every fourth chunk. It returns null on a
	 * cancel, on too little space or on any error; a freeSpace of -1 skips the space check.
	 */
	private byte[] downloadBytes(String fileUrl, long freeSpace,
			int bufferSize) {
		
		byte[] result = null;
		
		HttpConnection hc = null;
		InputStream inStream = null;
		ByteArrayOutputStream outStream = null;
		int errorCode = 0;
		
		mainCanvas.setProgressValue(0);
		
		try {
			
			// A cancel before connecting returns null without setting an error code.
			proceed = !cancelled;
			
			if (!proceed) {
				return null;
			}
			
			System.out.println("Connecting to " + fileUrl);
			// error code reported if connecting fails
			errorCode = 2;
			
			
			hc = openConnection(fileUrl);
			
			proceed = !cancelled;
			
			if (!proceed) {
				hc.close();
				hc = null;
				System.gc();
				return null;
			}
			
			System.out.println("Opening stream");
			inStream = hc.openInputStream();
			
			// The length is cast to int; the connection is closed right after, and the bytes are
			// read from the stream opened before.
			int contentLength = (int) hc.getLength();
			System.out.println("Reported size: "
					+ StringUtils.formatSize(contentLength) + " ("
					+ contentLength + " bytes)");
			
			hc.close();
			hc = null;
			
			// Bodies shorter than 5 bytes, including an unknown length of -1, count as failures;
			// errorCode is still 2 here, so that code is reported.
			if (contentLength < 5) {
				throw new Exception();
			}
			
			// Aborts when the body exceeds 90% of free space: with 1,000,000 bytes free the limit
			// is 900,000, so a 950,000-byte body stops with error code 6. A free space of 0 stops
			// every body of 5 bytes or more.
			if ((freeSpace != -1) && (contentLength > freeSpace * 0.9)) {
				System.err
						.println("Not enough free space on disc to download. Aborting.");
				mainCanvas.setErrorCode(6);
				inStream.close();
				inStream = null;
				System.gc();
				return null;
			}
			
			outStream = new ByteArrayOutputStream();
			
			proceed = !cancelled;
			
			if (!proceed) {
				proceed = false;
				outStream.close();
				outStream = null;
				inStream.close();
				inStream = null;
				System.gc();
				return null;
			}
			
			mainCanvas.setProgressTotal(contentLength, 1);
			
			// error code reported if downloading fails
			errorCode = 3;
			
			System.out.println("Downloading bytes");
			byte[] buf = new byte[bufferSize];
			int bytesRead = 0;
			int chunks = 0;
			
			// Reads until the count reaches the reported length.
			while (bytesRead < contentLength) {
				
				int n = inStream.read(buf);
				bytesRead += n;
				
				// check for cancellation every fourth chunk
				if (++chunks == 4) {
					chunks = 0;
					proceed = !cancelled;
					if (!proceed) {
						try {
							outStream.close();
							outStream = null;
							inStream.close();
							inStream = null;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						System.gc();
						return null;
					}
				}
				
				// A full chunk writes the whole buffer; a short read writes only its n bytes.
				if (n == buf.length) {
					outStream.write(buf);
				} else {
					outStream.write(buf, 0, n);
				}
				
				mainCanvas.addProgress(n);
			}
			
			System.out.println("Download complete: " + outStream.size()
					+ " bytes.");
			
			outStream.close();
			
			result = outStream.toByteArray();
			
			outStream = null;
			
			inStream.close();
			
			inStream = null;
			
			errorCode = 0;
			
		} catch (Exception e) {
			
			// Reports 2 for failures up to the length check and 3 for failures during the
			// transfer.
			mainCanvas.setErrorCode(errorCode);
			System.err.println("Exception in downloadBytes()");
			e.printStackTrace();
			
		} finally {
			try {
				if (hc != null) {
					hc.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e) {
			}
			
		}
		
		System.gc();
		
		return result;
		
	}
	
	/**
	 * Opens url, applies configureConnection with its errors ignored, and waits 250 ms. While the
	 * response is not 200 it replaces the connection through followRedirects, and the loop throws
	 * ConnectionNotFoundException once followRedirects has been called five times.
	 */
	private HttpConnection openConnection(String url) throws Exception {
		HttpConnection hc = null;
		try {
			
			hc = (HttpConnection) Connector.open(url);
			try {
				hc = configureConnection(hc);
			} catch (Exception e) {
			}
			
			Thread.sleep(250);
			
			int tries = 0;
			while (hc.getResponseCode() != HttpConnection.HTTP_OK) {
				
				hc = followRedirects(url, hc);
				
				if (++tries == 5) {
					throw new ConnectionNotFoundException();
				}
				
			}
		} catch (Exception e) {
			if (hc != null) {
				try {
					hc.close();
				} catch (Exception ex) {
				}
			}
			// ConnectionNotFoundException and the messages "Couldn't open socket" or empty pass
			// through unchanged; any other error becomes an Exception with message
			// "connectionError".
			if (e.getClass().getName().equals(
					"javax.microedition.io.ConnectionNotFoundException")) {
				throw e;
			} else {
				if (e.getMessage().equals("Couldn't open socket")
						|| e.getMessage().equals("")) {
					throw e;
				} else {
					throw new Exception("connectionError");
				}
			}
		}
		
		return hc;
	}
	
	private static HttpConnection followRedirects(String requestUrl,
			HttpConnection hc) throws Exception {
		
		String url;
		
		int code = hc.getResponseCode();
		
		if (code == HttpConnection.HTTP_MOVED_PERM
				|| code == HttpConnection.HTTP_MOVED_TEMP
				|| code == HttpConnection.HTTP_TEMP_REDIRECT) {
			url = hc.getHeaderField("Location");
		} else {
			url = requestUrl;
		}
		
		hc.close();
		hc = (HttpConnection) Connector.open(url);
		
		hc.setRequestMethod(HttpConnection.GET);
		
		String host = hc.getHost();
		
		// a relative Location header is prefixed with the host
		if (hc.getResponseCode() != HttpConnection.HTTP_OK
				&& hc.getHeaderField("Location") != null && host != null) {
			
			host = "http://" + host;
			String location = hc.getHeaderField("Location");
			if (location.indexOf("://") == -1) {
				location = host + location;
			}
			hc.close();
			hc = (HttpConnection) Connector.open(location);
			hc.setRequestMethod(HttpConnection.GET);
		}
		
		return hc;
	}
	
	/**
	 * Sets POST plus user agent and language headers from the application; followRedirects later
	 * reopens with GET.
	 */
	private static HttpConnection configureConnection(HttpConnection hc)
			throws Exception {
		hc.setRequestMethod(HttpConnection.POST);
		hc.setRequestProperty("User-Agent", PhotoMate.getInstance().userAgent);
		hc.setRequestProperty("Accept-Language", PhotoMate.getInstance().locale);
		return hc;
	}
	
	/**
	 * Chooses record store or file system space by the application's downloaded flag.
	 */
	private long freeSpace(String path) {
		if (PhotoMate.getInstance().downloaded) {
			return rmsFreeSpace(path);
		} else {
			return fileFreeSpace(path);
		}
	}
	
	/**
	 * Reports availableSize only for an existing directory; every other case, including errors,
	 * gives 0.
	 */
	private static long fileFreeSpace(String path) {
		long result = 0;
		try {
			FileConnection fc = (FileConnection) Connector.open(path);
			if (fc.exists() && fc.isDirectory()) {
				result = fc.availableSize();
			}
			fc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Reports the space available to the record store that path maps to, creating that store if
	 * needed; errors give 0.
	 */
	private long rmsFreeSpace(String path) {
		long result = 0;
		
		String recordStore = recordStoreName(path);
		
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStore, true);
			result = rs.getSizeAvailable();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Removes the folder module_<id>/ and disables the module in the list.
	 */
	private void deleteModule(int moduleId) {
		System.out.println("deleteModule " + moduleId);
		String destDir = mainCanvas.basePath + "module_" + moduleId + "/";
		
		deletePath(destDir);
		unregisterModule(moduleId);
	}
	
	private static void registerModule(int index) {
		mainCanvas.moduleList.enableModule(index);
	}
	
	private static void unregisterModule(int index) {
		mainCanvas.moduleList.disableModule(index);
	}
	
	
	/**
	 * Returns null when the image cannot be found or decoded, in either storage mode.
	 */
	public final Image getImage(String path) {
		if (PhotoMate.getInstance().downloaded) /* RMS mode! */ {
			return loadImageRms(path);
		} else /* FS mode! */ {
			return loadImageFile(path);
		}
	}
	
	
	/**
	 * A missing file or a decoding error yields null.
	 */
	private static Image loadImageFile(String path) {
		Image im = null;
		FileConnection fc = null;
		InputStream is = null;
		
		try {
			fc = (FileConnection) Connector.open(path);
			if (fc.exists()) {
				is = fc.openInputStream();
				im = Image.createImage(is);
			} else {
				Log.print("Warning: " + path
						+ " did not exist and was ignored.");
			}
		} catch (Exception e) {
			Log.print("Exception: Could not create image object for " + path);
			e.printStackTrace();
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		
		System.gc();
		return im;
		
	}
	
	/**
	 * Loads an image from the record named in its store's table; any failure, or a path absent
	 * from the table, yields null.
	 */
	private Image loadImageRms(String path) {
		
		Image im = null;
		String recordStore;
		RecordStore rs;
		
		recordStore = recordStoreName(path);
		
		// fixed modules are read from the application resources
		for (int i = 0; i < mainCanvas.moduleCount; i++) {
			if (recordStore.equals("se_photomate_module_" + i)) {
				return createImageFromRes(resourcePathFor(path));
			}
		}
		
		Hashtable rmsFileReference;
		
		rmsFileReference = (Hashtable) moduleFileHashtables.get(recordStore);
		
		// a module that is not installed has no table
		if (rmsFileReference != null && rmsFileReference.containsKey(path)) {
			int recordId;
			try {
				// Values are Integer when added in this run and String after the map was parsed
				// back from text, so a failed cast falls back to parseInt.
				recordId = ((Integer) rmsFileReference.get(path)).intValue();
			} catch (Exception ex) {
				recordId = Integer.parseInt((String) rmsFileReference.get(path));
			}
			
			byte[] data;
			
			try {
				
				rs = RecordStore.openRecordStore(recordStore, true);
				
				try {
					data = rs.getRecord(recordId);
				} finally {
					rs.closeRecordStore();
				}
				
				im = Image.createImage(data, 0, data.length);
				
			} catch (Exception e) {
			}
		}
		return im;
	}
	
	/**
	 * Any failure, including a missing resource, yields null.
	 */
	private Image createImageFromRes(String path) {
		Image im = null;
		try {
			byte[] data = readResource(path);
			im = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		return im;
	}
	
	public final Player createPlayer(String path) {
		if (PhotoMate.getInstance().downloaded) /* RMS mode! */ {
			Log.print("createLocalPlayerRMS: " + path);
			return createPlayerRms(path);
		} else /* FS mode! */ {
			Log.print("createLocalPlayerFS: " + path);
			return createPlayerFile(path);
		}
	}
	
	/**
	 * With emulate set, the path is replaced by a fixed MPEG file and type; otherwise the file
	 * plays as video/mp4v-es. The player is realized before it is returned and is null on any
	 * failure.
	 */
	private static Player createPlayerFile(String path) {
		String mimeType = null;
		if (mainCanvas.emulate) {
			path = "file:///other/photomate/a.mpeg";
			mimeType = "video/mpeg";
		} else {
			mimeType = "video/mp4v-es";
		}
		Player player = null;
		FileConnection fc = null;
		InputStream is = null;
		
		try {
			fc = (FileConnection) Connector.open(path);
			if (fc.exists()) {
				is = fc.openInputStream();
				
				player = Manager.createPlayer(is, mimeType);
				player.realize();
			} else {
				Log.print("Warning: " + path
						+ " did not exist and was ignored.");
			}
		} catch (Exception e) {
			player = null;
			Log.print("Exception: Could not create player object for " + path);
			e.printStackTrace();
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (Exception e) {
				}
			}
			// the player goes on reading the stream it was created from
			if (is != null && player == null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		
		System.gc();
		
		return player;
	}
	
	
	/**
	 * The store name comes from the original path, but emulate replaces the path before the
	 * resource and table lookups; an emulated path for a bundled module therefore maps to resource
	 * /a.mpeg, because the fixed path holds no module_ part.
	 */
	private Player createPlayerRms(String path) {
		
		Player player = null;
		Hashtable rmsFileReference = null;
		InputStream is = null;
		int recordId;
		
		Log.print("createLocalPlayerRMS#0");
		
		String recordStore = recordStoreName(path);
		
		String mimeType = null;
		if (mainCanvas.emulate) {
			path = "file:///other/photomate/a.mpeg";
			mimeType = "video/mpeg";
		} else {
			mimeType = "video/mp4v-es";
		}
		
		for (int i = 0; i < mainCanvas.moduleCount; i++) {
			if (recordStore.equals("se_photomate_module_" + i)) {
				return createPlayerRes(resourcePathFor(path));
			}
		}
		
		// In emulate mode, store module 6 is also served from resources, even when 6 is not below
		// moduleCount.
		if (mainCanvas.emulate) {
			if (recordStore.equals("se_photomate_module_6")) {
				Player temp = createPlayerRes(resourcePathFor(path));
				Log.print(">>>>>>>>>>>>>>>>>>>>>>>>> EMULATE MOD 6 A.MPEG");
				return temp;
			}
		}
		
		Log.print("recordStoreName: " + recordStore);
		Log.print("fileName: " + path);
		
		rmsFileReference = (Hashtable) moduleFileHashtables.get(recordStore);
		
		Log.print("createLocalPlayerRMS#1");
		
		Log.print("rmsFileReference.containsKey(" + path + ") "
				+ (rmsFileReference != null && rmsFileReference.containsKey(path)));
		
		if (rmsFileReference != null && rmsFileReference.containsKey(path)) {
			
			try {
				recordId = ((Integer) rmsFileReference.get(path)).intValue();
			} catch (Exception ex) {
				recordId = Integer.parseInt((String) rmsFileReference.get(path));
			}
			
			Log.print("createLocalPlayerRMS#2");
			Log.print("recordId " + recordId);
			
			// A negative id skips playback and returns null.
			if (recordId > -1) {
				try {
					Log.print("createPlayer");
					RecordStore rs = RecordStore.openRecordStore(recordStore,
							true);
					try {
						is = new ByteArrayInputStream(rs.getRecord(recordId));
					} finally {
						rs.closeRecordStore();
					}
					
					player = Manager.createPlayer(is, mimeType);
					player.realize();
					
					Log.print("createLocalPlayerRMS#3");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return player;
		
	}
	
	/**
	 * Plays a bundled resource, with the type chosen by emulate as in the other player methods;
	 * failures return null.
	 */
	private Player createPlayerRes(String path) {
		String mimeType = null;
		if (mainCanvas.emulate) {
			mimeType = "video/mpeg";
		} else {
			mimeType = "video/mp4v-es";
		}
		Player player = null;
		
		InputStream is = null;
		
		try {
			is = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(is, mimeType);
			player.realize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return player;
	}
	
	
	/**
	 * Chooses record or file deletion by the application's downloaded flag.
	 */
	private void deletePath(String path) {
		if (PhotoMate.getInstance().downloaded) /* RMS mode! */
		{
			deleteRmsRecord(path);
		} else /* FS mode! */
		{
			deleteFilePath(path);
		}
	}
	
	/**
	 * Deletes a file, or a directory after deleting each of its entries through deletePath. A
	 * directory path must end in / because entry names are appended to it directly. Errors are
	 * printed and end the deletion of that path.
	 */
	private void deleteFilePath(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path);
			if (fc.exists()) {
				if (fc.isDirectory()) {
					Enumeration en = fc.list();
					while (en.hasMoreElements()) {
						deletePath(path + en.nextElement());
					}
				}
				if (fc == null) {
					if (path.charAt(path.length() - 1) == '/') {
						path = path.substring(0, path.length() - 1);
					}
					fc = (FileConnection) Connector.open(path);
				}
				System.out.println("Deleting " + path);
				fc.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
		System.gc();
	}
	
	private void deleteRmsRecord(String path) {
		// recordStore format:
		// "se_photomate_global"
		// "se_photomate_module_3"
		
		// rmsFileReference format:
		// String key: file path
		// value: record id in rs (Integer or String).
		
		
		String recordStore = recordStoreName(path);
		
		// Any path with a dot counts as a file and deletes only its record; a path without one
		// removes its module's whole store and table. A missing table or entry leaves recordId at
		// -1, so nothing is deleted.
		if (path.indexOf(".") > -1) // This is file
		{
			Hashtable rmsFileReference = (Hashtable) moduleFileHashtables
					.get(recordStore);
			int recordId = -1;
			
			try {
				recordId = ((Integer) rmsFileReference.get(path)).intValue();
			} catch (Exception ex) {
				try
				{
				recordId = Integer.parseInt((String) rmsFileReference.get(path));
				}
				catch(Exception ex2) {}
			}
			
			if (recordId > -1) {
				try {
					RecordStore rs = RecordStore.openRecordStore(recordStore,
							true);
					rs.deleteRecord(recordId);
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		} else // This is directory
		{
			Hashtable rmsFileReference = (Hashtable) moduleFileHashtables
					.get(recordStore);
			
			try {
				RecordStore.deleteRecordStore(recordStore);
			} catch (Exception e) {
			}
			
			try {
				rmsFileReference.clear();
			} catch (Exception e) {
			}
			
			try {
				moduleFileHashtables.remove(recordStore);
			} catch (Exception e) {
			}
			
		}
		
		// The map is saved even when nothing changed.
		saveRmsIndex();
		
	}
	
	private boolean exists(String path) {
		
		if (PhotoMate.getInstance().downloaded) /* RMS mode! */ {
			return rmsExists(path);
		} else /* FS mode! */ {
			return fileExists(path);
		}
	}
	
	/**
	 * Any error while opening the path reports false.
	 */
	private static boolean fileExists(String path) {
		boolean result = false;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path);
			result = fc.exists();
		} catch (Exception ex) {
			Log.print(ex.toString());
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Paths in bundled modules always exist; others exist when listed in their store's table.
	 */
	private boolean rmsExists(String path) {
		boolean result = false;
		String recordStore = recordStoreName(path);
		
		for (int i = 0; i < mainCanvas.moduleCount; i++) {
			if (recordStore.equals("se_photomate_module_" + i)) {
				return true;
			}
		}
		
		Hashtable rmsFileReference;
		
		rmsFileReference = (Hashtable) moduleFileHashtables.get(recordStore);
		
		if (rmsFileReference != null) {
			result = rmsFileReference.containsKey(path);
		}
		
		return result;
	}
	
	
	private boolean isAvailable(String path) {
		if (PhotoMate.getInstance().downloaded) /* RMS mode! */ {
			return isRmsAvailable(path);
		} else /* FS mode! */ {
			return isFileAvailable(path);
		}
	}
	
	private boolean isFileAvailable(String path) {
		return fileExists(path);
	}
	
	/**
	 * Gives the same result as rmsExists without returning early from the loop.
	 */
	private boolean isRmsAvailable(String path) {
		boolean result = false;
		String recordStore = recordStoreName(path);
		
		for (int i = 0; i < mainCanvas.moduleCount; i++) {
			if (recordStore.equals("se_photomate_module_" + i)) {
				result = true;
			}
		}
		
		Hashtable rmsFileReference;
		if (!result) {
			rmsFileReference = (Hashtable) moduleFileHashtables
					.get(recordStore);
			if (rmsFileReference != null) {
				result = rmsFileReference.containsKey(path);
			}
		}
		return result;
	}
	
	
	public final byte[] readFile(String path) throws Exception {
		
		byte[] data = null;
		
		if (PhotoMate.getInstance().downloaded) /* RMS mode! */ {
			data = readFileRms(path);
		} else /* FS mode! */ {
			data = readFileFs(path);
		}
		return data;
	}
	
	/**
	 * Reads the whole file in one readFully sized by fileSize; a missing file throws, and each
	 * exception is logged and rethrown.
	 */
	static byte[] readFileFs(String path) throws Exception {
		FileConnection fc = null;
		InputStream is = null;
		
		byte[] result = new byte[0];
		
		try {
			fc = (FileConnection) Connector.open(path);
			if (fc.exists()) {
				byte[] data = new byte[(int) fc.fileSize()];
				is = fc.openInputStream();
				new DataInputStream(is).readFully(data);
				result = data;
			} else {
				throw new Exception("getFileData(" + path + ") failed");
			}
		} catch (Exception e) {
			Log.print(e.toString());
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.gc();
		}
		return result;
	}
	
	/**
	 * Bundled modules are read from resources through resourcePathFor; other paths come from the
	 * record named in their store's table. A path found in neither gives an empty array.
	 */
	private byte[] readFileRms(String path) throws Exception {
		// recordStore format:
		// "se_photomate_global"
		// "se_photomate_module_3"
		// "se_photomate_module_6"
		
		// rmsFileReference format:
		// String key: file path
		// value: record id in rs (Integer or String).
		
		byte[] result = new byte[0];
		RecordStore rs = null;
		Hashtable rmsFileReference = null;
		int recordId = -1;
		
		Log.print("\ngetFileDataRMS " + path);
		String recordStore = recordStoreName(path);
		
		boolean mapped = false;
		
		// The loop goes on after a match, but only the one matching store sets the result.
		for (int i = 0; i < mainCanvas.moduleCount; i++) {
			if (recordStore.equals("se_photomate_module_" + i)) {
				mapped = true;
				result = readResource(resourcePathFor(path));
			}
		}
		
		if (!mapped) {
			Log.print("moduleFileHashtables.containsKey(" + recordStore + ") "
					+ moduleFileHashtables.containsKey(recordStore));
			if (moduleFileHashtables.containsKey(recordStore)) {
				rmsFileReference = (Hashtable) moduleFileHashtables
						.get(recordStore);
				Log.print("rmsFileReference.containsKey(" + path + ") "
						+ rmsFileReference.containsKey(path));
				if (rmsFileReference.containsKey(path)) {
					
					rs = RecordStore.openRecordStore(recordStore, true);
					
					try {
						recordId = ((Integer) rmsFileReference.get(path))
								.intValue();
					} catch (Exception ex) {
						recordId = Integer
								.parseInt((String) rmsFileReference.get(path));
					}
					
					try {
						result = rs.getRecord(recordId);
					} finally {
						rs.closeRecordStore();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Copies a classpath resource in 1024-byte blocks; on failure, including a missing resource,
	 * it prints the error and returns null.
	 */
	private byte[] readResource(String path) throws Exception {
		byte[] result = null;
		InputStream is = null;
		
		Log.print("getFileDataFromRes(" + path + ")");
		
		int count = 0;
		
		try {
			is = getClass().getResourceAsStream(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while ((count = is.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			result = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
		
	}
	
	
	public final void writeFile(String path, byte[] result) {
		
		if (PhotoMate.getInstance().downloaded) /* RMS mode! */ {
			writeFileRms(path, result);
		} else /* FS mode! */ {
			writeFileFs(path, result);
		}
	}
	
	/**
	 * Replaces the file: an existing one is deleted, a new one created and written. Errors are
	 * only printed.
	 */
	private static void writeFileFs(String path, byte[] result) {
		
		FileConnection fc = null;
		OutputStream os = null;
		try {
			fc = (FileConnection) Connector.open(path);
			if (fc.exists()) {
				fc.delete();
			}
			fc.create();
			os = fc.openOutputStream();
			os.write(result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
		System.gc();
	}
	
	private void writeFileRms(String path, byte[] result) {
		// recordStore format:
		// "se_photomate_global"
		// "se_photomate_module_3"
		// "se_photomate_module_6"
		
		// rmsFileReference format:
		// String key: file path
		// value: record id in rs (Integer or String).
		
		String recordStore = recordStoreName(path);

		RecordStore rs = null;

		Hashtable rmsFileReference = null;

		
		// A store seen for the first time gets an empty table registered before the write.
		if (moduleFileHashtables.containsKey(recordStore)) {
			rmsFileReference = (Hashtable) moduleFileHashtables.get(recordStore);
		} else {
			rmsFileReference = new Hashtable();
			moduleFileHashtables.put(recordStore, rmsFileReference);
		}
		
		
		// Known paths overwrite their record in place; new paths add a record and keep its id as
		// an Integer.
		if (rmsFileReference.containsKey(path)) {
			
			int recordId = -1;
			
			try {
				recordId = ((Integer) rmsFileReference.get(path)).intValue();
			} catch (Exception ex) {
				recordId = Integer.parseInt((String) rmsFileReference.get(path));
			}
			try {
				rs = RecordStore.openRecordStore(recordStore, true);
				
				rs.setRecord(recordId, result, 0, result.length);
				
				rs.closeRecordStore();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			int recordId = -1;
			
			try {
				rs = RecordStore.openRecordStore(recordStore, true);
				
				recordId = rs.addRecord(result, 0, result.length);
				
				rs.closeRecordStore();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The id is kept only if addRecord succeeded.
			if (recordId > -1) {
				rmsFileReference.put(path, Integer.valueOf("" + recordId));
			}
			
		}
		
		// Saving after every write keeps the path table in the global store in step with the
		// records.
		saveRmsIndex();
		
	}
	
	/**
	 * Maps a path to its module's store, so .../module_12/12.data goes to store module 12; it
	 * falls back to the global store when moduleIndexOf finds no number.
	 */
	private String recordStoreName(String fileName) {
		String recordStore = "se_photomate_global";
		int moduleIndex = moduleIndexOf(fileName);
		
		if (moduleIndex > -1) {
			recordStore = "se_photomate_module_" + moduleIndex;
		}
		return recordStore;
	}
	
	/**
	 * Keeps the path from module_<i> onward for each i below moduleCount that it contains, with
	 * later matches overwriting earlier ones. Paths with no match keep only the text after the
	 * last slash, so a/b/c.txt becomes /c.txt.
	 */
	private static String resourcePathFor(String fileName) {
		Log.print("mapToModuleZeroRes(" + fileName + ")");
		String result = "";
		
		boolean mapped = false;
		for (int i = 0; i < mainCanvas.moduleCount; i++) {
			if (fileName.indexOf("module_" + i) > -1) {
				mapped = true;
				try {
					result = "/"
							+ fileName.substring(fileName.indexOf("module_" + i),
									fileName.length());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!mapped) {
			// fall back to the bare file name at the resource root
			try {
				String toCut = fileName;
				
				while (toCut.indexOf("/") > -1) {
					toCut = toCut.substring(toCut.indexOf("/") + 1,
							toCut.length());
				}
				result = "/" + toCut;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		Log.print("resFile = " + result);
		return result;
	}
	
	/**
	 * Reads the digits right after the first module_, stopping at the next slash or the first
	 * non-digit: module_3/3.data and module_3.bin both give 3. With no digits, parseInt fails, the
	 * error is printed and -1 is returned.
	 */
	private static int moduleIndexOf(String fileName) {
		int result = -1;
		int moduleIndex = -1;
		if ((moduleIndex = fileName.indexOf("module_")) > -1) {
			moduleIndex = moduleIndex + 7;
			int folderIndex = -1;
			if ((folderIndex = fileName.indexOf("/", moduleIndex)) < moduleIndex) {
				folderIndex = fileName.length();
			}
			try {
				String temp = fileName.substring(moduleIndex, folderIndex);
				for (int i = 0; i < temp.length(); i++) {
					if (!Character.isDigit(temp.charAt(i))) {
						temp = temp.substring(0, i);
						break;
					}
				}
				result = Integer.parseInt(temp);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Overwrites record 1 of the global store with the map's text form; loadLocalIndex makes sure
	 * that record exists. Errors are only printed.
	 */
	private static void saveRmsIndex() {
		RecordStore rs = null;
		String recordStoreName = "se_photomate_global";
		String data = "";
		
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
			
			data = moduleFileHashtables.toString();
			
			rs.setRecord(1, data.getBytes(), 0, data.getBytes().length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
