/*
 * MIDlet that opens on a content list screen and, when asked, runs a document: startLoading
 * creates a ScriptRunner, has the ContentStore read the named file's records into it, then calls
 * start and refresh(0) on it. The same store answers later resource lookups by record id or by
 * name. notifyAppDestroyed closes the store and puts the content list back on the display.
 */
package tellazo.mobile.jmmobile;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ContentListScreen;
import unnamed.ContentStore;
import unnamed.ScriptRunner;

/**
 * MIDlet of the document viewer.
 */

public final class Cjmmobile extends MIDlet {
    /**
     * A main resource manager.
     */
    public ContentStore resourceManager = new ContentStore(this);

    /**
     * Document loader.
     */
    private ScriptRunner loader;

    /**
     * Library screens.
     */
    private ContentListScreen screens = new ContentListScreen(this);

    /**
     * Clean up external references.
     */
    public final void destroyApp(boolean unconditional) {
        // Teardown happens only while a loader exists; otherwise the store and screens stay open
        // and only the garbage collector is requested.
        if (loader != null) {
            /*
             * Stop loader.
             */
            loader.reset();
            resourceManager.closeStore();

            screens.dispose();

            screens = null;
            resourceManager = null;
            loader = null;
        }
        System.gc();
    }

    public final void pauseApp() {
        if (loader != null)
            loader.pauseNode();
    }

    public final void startApp() {
        screens.showContentList();
    }

    public final void startLoading(String fileName) {
        loader = new ScriptRunner();
        resourceManager.readRecords(fileName, loader);
        loader.start(this);
        loader.refresh(0);
    }

    public final void prepareFile(String fileName) {
        ContentStore.deleteStores(fileName);
    }

    public final void notifyAppDestroyed() {
        // With the loader cleared, a later destroyApp skips its teardown until another document is
        // started.
        loader = null;
        resourceManager.closeStore();
        /*
         * Resume start screen.
         */
        Display.getDisplay(this).setCurrent(screens.contentList);
    }

    /*
     * Resource manager extension methods.
     */
    public final byte[] getResource(int recordId) {
        return resourceManager.readRecord(recordId);
    }

    public final int findResFromName(String name) {
        try {
            // Any lookup failure is printed and mapped to -1, so callers test for -1 instead of
            // catching.
            return resourceManager.findRecordId(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
