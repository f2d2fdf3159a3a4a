/*
 * Runs one step of work for ContentListScreen on its own thread. The screen sets itemIndex and
 * action before starting it. Actions 0 and 4 download index entry itemIndex, 1 passes the selected
 * name to app.startLoading, 2 shows the confirmation alert, and 3 loads the address typed in the
 * field. The action is reset afterwards.
 */
package unnamed;

public final class DownloadTask implements Runnable {
    public int itemIndex;
    public int action;
    private final ContentListScreen owner;

    public DownloadTask(ContentListScreen contentListScreen) {
        owner = contentListScreen;
        action = 0;
    }

    public final void run() {
        switch (this.action) {
        case 0:
        case 4: {
            // Uses the same itemIndex in both vectors. Only action 0 adds the entry to the list
            // and to storage, because action 4 refreshes an entry that is already listed.
            if (owner.app.resourceManager.loadFromUrl(
                ((String) ContentListScreen.getContentUrls(owner).elementAt(itemIndex)),
                ((String) ContentListScreen.getContentNames(owner).elementAt(itemIndex)))) {
                if (action == 0) {
                    owner.contentList.append(
                        ((String) ContentListScreen.getContentNames(owner).elementAt(itemIndex)),
                        ContentListScreen.getItemIcon(owner));
                    ContentListScreen.saveContentName(owner,
                                                      ((String) ContentListScreen.getContentNames(
                    owner).elementAt(itemIndex)));
                }
                owner.display.setCurrent(owner.contentList);
            } else {
                ContentListScreen.showInfoFor(owner,
                                              "Cannot get data from connection. Review your URL: "
                                              + ContentListScreen.getContentUrls(owner).elementAt(itemIndex),
                                              action == 4
                                              ? owner.contentList
                                              : ContentListScreen.getNewContentList(owner));
            }
            break;
        }
        case 1: {
        	owner.app.startLoading(owner.contentList.getString(itemIndex));
            break;
        }

        case 2: {
            ContentListScreen.showUnchangedAlertFor(owner);
            break;
        }

        case 3: {
            ContentListScreen.downloadFor(owner,
                                          ContentListScreen.getAddressField(owner).getString());
            break;
        }
        }
        // The screen's Cancel handler reads action, and -1 makes it ignore Cancel after the task
        // ends.
        action = -1;
    }
}
