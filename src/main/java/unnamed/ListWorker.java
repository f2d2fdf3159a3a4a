/*
 * Runs one screen operation on its own thread for the owning MagazineListScreen, reaching that
 * screen's private state through its static accessors. The caller sets index and action before
 * starting the thread; run dispatches on action and then sets action to -1.
 */
package unnamed;

public final class ListWorker implements Runnable {

    /**
     * Index into the catalog or the content list
     */
    public int index;
    /**
     * Specifies the operation
     *
     * 0: add new content, 1: playing, 2: check change, 3: load entered address,
     * 4: update existing content
     */
    public int action;
    private final MagazineListScreen owner;

    public ListWorker(MagazineListScreen screen) {
        owner = screen;
        action = 0;
    }

    public final void run() {
        switch (action) {
            case 0: // Adding new content
            case 4: // Updating existing content
                // Catalog rows hold the name first and the source second, so the source is passed
                // as the address and the name as the second argument. On success, action 0 also
                // appends and persists the name, while action 4 only returns to the content list.
                if (MagazineListScreen.getMidlet(owner).resourceManager.loadFromUrl(
                        MagazineListScreen.getCatalog(owner)[index][1],
                        MagazineListScreen.getCatalog(owner)[index][0])) {
                    if (action == 0) {
                        owner.contentList.append(
                                MagazineListScreen.getCatalog(owner)[index][0],
                                MagazineListScreen.getItemIcon(owner));
                        MagazineListScreen.saveContentFor(owner, MagazineListScreen.getCatalog(owner)[index][0]);
                    }
                    MagazineListScreen.getDisplay(owner).setCurrent(owner.contentList);
                } else {
                    MagazineListScreen.showInfoFor(owner, "Cannot get data from connection. Review your URL: "
                            + MagazineListScreen.getCatalog(owner)[index][1],
                            (action == 4)
                            ? owner.contentList
                            : MagazineListScreen.getNewContentsList(owner));
                }
                break;
            case 1: // Playing
                // Call midlet to play
                MagazineListScreen.getMidlet(owner).startLoading(owner.contentList.getString(index));
                break;
            case 2: // Check change
                MagazineListScreen.showUnchangedWarningFor(owner);
                break;
            case 3: // Enter URL
                MagazineListScreen.loadFromUrlFor(owner, MagazineListScreen.getAddressField(owner).getString());
                break;
        }
        // Once action is -1, a later Cancel on the loading form no longer acts on this finished
        // download, because that handler closes the connection only while action is 0.
        action = -1;
    }
}
