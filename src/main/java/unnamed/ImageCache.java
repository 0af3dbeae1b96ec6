/*
 * Singleton that tracks a stack of ChatScreen2 screens and caches images for the extra items of
 * the screen on top. Each item is an Object[] holding an image name at index 0 and a byte size at
 * index 1. pushItem, popItem and reload change the stack under the lock, clear every cache and set
 * dirty so that a scan in progress stops. The first push starts a DispatchThread on this cache,
 * and setSelected and wakeLoader set updatePending and call notifyAll to wake threads waiting on
 * the instance. applyPosition does the loading, and emptying the stack drops the singleton so
 * getInstance builds a new one.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Keeps a stack of chat screens and caches their thumbnails and full images, filled by a background loader.
public final class ImageCache {
    /**
     * Index of the top screen in history, -1 when empty; it is static, so it outlives an instance
     * that has been dropped.
     */
    private static int currentIndex = -1;
    protected static ImageCache instance;
    protected boolean updatePending = false;
    protected boolean loaderIdle = true;
    protected int selectedIndex = -1;
    private Vector history = new Vector();
    /**
     * Largest item size, in the units of entry [1], that may be loaded; the constructor replaces
     * this default with the configured value, 150000 if unset.
     */
    private static long maxImageMemory = 1000;
    private Hashtable fullImages;
    private Hashtable thumbnails;
    /**
     * Item indexes whose image was missing or too large; isLoadable reports them and loadImageInto
     * skips them.
     */
    private Hashtable unloadableKeys;
    private int maxThumbs = 10;
    private int maxImages = 4;
    /**
     * Set by every stack change; applyPosition treats it as a reason to rebuild and, mid-scan, as
     * a signal to abort.
     */
    private boolean dirty = false;
    private Object lock = new Object();
    private ChatScreen2 previousItem;
    /**
     * Position last handled by applyPosition; neighborIndices compares it with the new position to
     * find the direction of the move.
     */
    private int lastPosition;
    /**
     * Generation counter: a scan remembers its starting value and abandons its work once the
     * counter has moved past it.
     */
    private int loadCounter;
    private boolean loading = false;
    private int position;
    private ChatScreen2 currentItem;
    private BaseListScreen currentPage;
    private boolean active = false;

    private ImageCache() {
        this.fullImages = new Hashtable();
        this.thumbnails = new Hashtable();
        this.unloadableKeys = new Hashtable();
        this.history = new Vector();
        maxImageMemory = ConfigManager.getInstance().getLong("MaxMemoryAllocationForImage",
                150000L);
        this.maxThumbs = ConfigManager.getInstance().getInt("MaxCachedThumbsNumber", 10);
        this.maxImages = ConfigManager.getInstance().getInt("MaxCachedImagesNumber", 4);
        this.previousItem = null;
        this.lastPosition = -1;
    }

    /**
     * Creates the instance lazily and has no synchronization.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public final void pushItem(final ChatScreen2 screen) {
        // dirty is set before taking the lock, so a running scan, which holds the lock, sees it
        // and stops early.
        this.dirty = true;
        synchronized (this.lock) {
            this.selectedIndex = -1;
            this.active = true;
            this.history.addElement(screen);
            this.previousItem = this.currentItem;
            this.currentItem = screen;
            // The caches hold the previous screen's items, so every push empties them.
            this.fullImages.clear();
            this.thumbnails.clear();
            this.unloadableKeys.clear();
            ++currentIndex;
        }

        // The loader thread starts only on the first push, when currentIndex moves from -1 to 0;
        // later pushes start none.
        if (currentIndex == 0) {
            this.loadCounter = 0;
            this.loaderIdle = false;
            new DispatchThread(this).start();
        }

        AppController2.getInstance();
        AppController2.setCurrentScreen(screen);
        AppController2.getInstance().returnToHome();
    }

    /**
     * Removes the top screen. When none remain it hands the display back to the saved page, wakes
     * the loader and drops the singleton and the audio player. Otherwise it shows the new top
     * screen and wakes waiters so that its images load.
     */
    public final void popItem() {
        this.dirty = true;
        synchronized (this.lock) {
            this.fullImages.clear();
            this.thumbnails.clear();
            this.unloadableKeys.clear();
            this.removeFromHistory(currentIndex);
            this.previousItem = this.currentItem;
            --currentIndex;
        }

        if (currentIndex < 0) {
            this.active = false;
            if (this.currentPage instanceof ConversationScreen) {
                ((ConversationScreen) this.currentPage).scheduleRefresh(false);
            }

            AppController2.getInstance();
            AppController2.setCurrentScreen(this.currentPage);
            AppController2.getInstance().returnToHome();
            this.wakeLoader();
            // From here on getInstance builds a fresh cache; currentIndex is already -1 at this
            // point.
            instance = null;
            MainCanvas.getInstance().clearPreviousMainScreen();
            AppController2.getInstance();
            AppController2.clearScreen();
            ChatScreen2.audioPlayer = null;
        } else {
            this.updatePending = true;
            // The new top screen is read from history at the decremented index, so history and
            // currentIndex must stay in step.
            this.currentItem = (ChatScreen2) this.history.elementAt(currentIndex);
            AppController2.getInstance();
            AppController2.setCurrentScreen(this.currentItem);
            AppController2.getInstance().returnToHome();

            try {
                synchronized (instance) {
                    instance.notifyAll();
                }
            } catch (Exception e) {
                try {
                    this.notify();
                } catch (Exception e1) {
                }
            }

            this.refreshCurrent();
        }
    }

    /**
     * Recreates the top screen with the same screen id and peer id: it pops the screen under the
     * lock, pushes a new ChatScreen2 and restores the position last given to setPosition.
     */
    public final void reload() {
        Object unusedObject = null;
        int unusedCounter = 0;
        this.dirty = true;
        String peerId;
        int screenId;
        synchronized (this.lock) {
            this.fullImages.clear();
            this.thumbnails.clear();
            this.unloadableKeys.clear();
            peerId = this.currentItem.getPeerId();
            screenId = ((UserInterface) this.currentItem).screenId;
            this.removeFromHistory(currentIndex);
            this.previousItem = this.currentItem;
            --currentIndex;
        }

        ChatScreen2 screen = new ChatScreen2(screenId, peerId);
        this.pushItem(screen);
        screen.setCurrentIndex(this.position);
        screen.showCurrentMessage();
        screen.setActive(true);
    }

    /**
     * Returns two indexes for a one-step move in a window of limit items: [0] leaves the window
     * and [1] enters it. A move counts as forward when current is greater than previous, except
     * for the wrap from 0 to the last index, or when it wraps from the last index to 0. Example:
     * size 10, limit 4, previous 4 and current 5 give [2, 6], so the window 4,3,5,2 becomes
     * 5,4,6,3.
     */
    private int[] neighborIndices(int limit, int previous, int current) {
        int[] indices = new int[]{current, current};
        int size = this.currentItem.getExtraItems().size();
        if (previous < current && (current != size - 1 || previous != 0)
                || previous == size - 1 && current == 0) {
            if (limit % 2 == 0) {
                indices[0] -= limit / 2 + 1;
                indices[1] += limit / 2 - 1;
            } else {
                indices[0] -= (limit + 1) / 2;
                indices[1] += (limit + 1) / 2 - 1;
            }
        } else if (limit % 2 == 0) {
            indices[0] += limit / 2;
            indices[1] -= limit / 2;
        } else {
            indices[0] += (limit + 1) / 2;
            indices[1] -= (limit + 1) / 2 - 1;
        }

        // Results outside the list wrap by one size, so -1 becomes size - 1.
        indices[0] = indices[0] < 0 ? size + indices[0]
                : (indices[0] >= size ? indices[0] - size : indices[0]);
        indices[1] = indices[1] < 0 ? size + indices[1]
                : (indices[1] >= size ? indices[1] - size : indices[1]);
        return indices;
    }

    /**
     * Drops oldKey from the cache, then loads newKey unless it is already marked unloadable. A
     * missing image, or one larger than maxImageMemory, is marked unloadable, and any exception
     * leaves the entry absent.
     */
    private void loadImageInto(final Hashtable cache, final int oldKey, final int newKey,
            final boolean scale) {
        cache.remove(new Integer(oldKey));
        Integer key = new Integer(newKey);
        if (!this.unloadableKeys.containsKey(key)) {
            Object unusedValue = null;

            try {
                Object[] entry = (Object[]) (Object[]) this.currentItem.getExtraItems()
                        .elementAt(newKey);
                Image image = UiStyle.findImage(this.currentItem.getPeerId(),
                        (String) entry[0], false);
                long imageSize = Long.parseLong(String.valueOf(entry[1]));
                if (image == null || imageSize > maxImageMemory) {
                    this.unloadableKeys.put(key, key);
                    return;
                }

                // In the shown callers only the thumbnail cache passes scale as true.
                if (scale) {
                    image = ChatScreen2.scaleImage(image);
                }

                cache.put(new Integer(newKey), image);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Synchronized on this, while notifyAll is called on instance, which is this as long as the
     * singleton has not been replaced.
     */
    private synchronized void wakeLoader() {
        this.loaderIdle = true;
        this.updatePending = true;
        instance.notifyAll();
    }

    /**
     * UiStyle.loadVectors returns two vectors: the second, when non-null, becomes the current
     * screen's item list, and the first is returned.
     */
    public final Vector loadVectors(final String path) {
        Vector[] vectors;
        if ((vectors = UiStyle.loadVectors(path))[1] != null) {
            this.currentItem.setExtraItems(vectors[1]);
        }

        return vectors[0];
    }

    public final int getItemCount() {
        if (this.currentItem.getExtraItems() != null) {
            return this.currentItem.getExtraItems().size();
        } else {
            return 0;
        }
    }

    public final Object[] getItemData(final int index) {
        return (Object[]) (Object[]) this.currentItem.getExtraItems().elementAt(index);
    }

    public final boolean isLoadable(final Integer key) {
        if (!this.unloadableKeys.containsKey(key)) {
            return true;
        } else {
            return false;
        }
    }

    public final Image getThumbnail(final Integer key) {
        return (Image) this.thumbnails.get(key);
    }

    /**
     * On a cache miss it loads the image directly without storing it, but only when its size is
     * within maxImageMemory and free heap minus a 10240-byte reserve covers it; otherwise, or on
     * any exception, it returns null.
     */
    public final Image getFullImage(final Integer key) {
        Image image;
        if ((image = (Image) this.fullImages.get(key)) == null) {
            try {
                Object[] entry;
                long imageSize = Long.parseLong(
                        String.valueOf((entry =
                                (Object[]) (Object[]) this.currentItem.getExtraItems()
                                        .elementAt(key.intValue()))[1]));
                long freeMemory = Runtime.getRuntime().freeMemory() - 10240;
                if (imageSize <= maxImageMemory && freeMemory >= imageSize) {
                    image = UiStyle.findImage(this.currentItem.getPeerId(),
                            (String) (String) entry[0], false);
                }
            } catch (Exception e) {
            }
        }

        return image;
    }

    private void refreshCurrent() {
        this.currentItem.showCurrentMessage();
        this.currentItem.onBackPressed();
    }

    /**
     * Wakes waiters when a new non-negative index is chosen or the screen has changed since the
     * last push or pop, so calling setSelected(3) twice wakes them once unless the screen switched
     * in between.
     */
    public final synchronized void setSelected(final int index) {
        if (index >= 0 && this.selectedIndex != index
                || this.previousItem != null && !this.previousItem.equals(this.currentItem)) {
            this.updatePending = true;
            this.selectedIndex = index;
            this.notifyAll();
        }
    }

    public final void setPage(final UserInterface page) {
        this.currentPage = (BaseListScreen) page;
    }

    public static void releaseStatic() {
        ChatScreen2.stopAudio();
    }

    public final boolean isActive() {
        return this.active;
    }

    public final UserInterface getPage() {
        return this.currentPage;
    }

    public static String getStaticString() {
        return ChatScreen2.getAudioTitle();
    }

    public final void refreshItem() {
        this.currentItem.refreshList();
    }

    /**
     * Empties the stack and caches, wakes the loader and drops the singleton; wakeLoader must run
     * before instance is cleared because it notifies through that field.
     */
    public final void reset() {
        this.history.removeAllElements();
        this.previousItem = null;
        this.currentItem = null;
        this.thumbnails.clear();
        this.fullImages.clear();
        this.unloadableKeys.clear();
        currentIndex = -1;
        this.active = false;
        this.wakeLoader();
        instance = null;
    }

    public final UserInterface getCurrentItem() {
        return this.currentItem;
    }

    /**
     * Callers pass currentIndex and the removal itself uses currentIndex, so only the top screen
     * is removed; references to it are cleared first.
     */
    private void removeFromHistory(final int index) {
        if (this.history.elementAt(index) == this.previousItem) {
            this.previousItem = null;
        }

        if (this.history.elementAt(index) == this.currentItem) {
            this.currentItem = null;
        }

        this.history.removeElementAt(currentIndex);
    }

    public final String getCurrentId() {
        return this.currentItem.getPeerId();
    }

    public final void setPosition(final int position) {
        this.position = position;
    }

    /**
     * Returns the counter's value from before the increment.
     */
    static int incrementLoads(final ImageCache cache) {
        return cache.loadCounter++;
    }

    static boolean isOpened(final ImageCache cache) {
        return cache.loading;
    }

    static boolean setOpened(final ImageCache cache, final boolean loading) {
        return cache.loading = loading;
    }

    static int getLoadCount(final ImageCache cache) {
        return cache.loadCounter;
    }

    /**
     * Does the loader's work for a position, but only when the position or the stack has changed
     * since the last call. With an empty thumbnail cache it scans outwards from the position;
     * otherwise it swaps one entry in each cache using neighborIndices. It ends by recording the
     * position and refreshing the current screen.
     */
    static void applyPosition(final ImageCache cache, final int position) {
        ImageCache self = cache;
        if (cache.lastPosition != position || self.dirty) {
            int startCount = self.loadCounter;
            self.dirty = false;
            // A load counter above 1 discards both caches, so the full scan below runs.
            if (self.loadCounter > 1 || self.dirty) {
                self.thumbnails.clear();
                self.fullImages.clear();
            }

            int size;
            if (self.thumbnails.size() == 0) {
                synchronized (self.lock) {
                    scan: {
                        try {
                            int thumbLimit = Math.min(
                                    size = self.currentItem.getExtraItems().size(),
                                    self.maxThumbs);
                            // Only the first imageLimit steps keep the full image as well as its
                            // thumbnail.
                            int imageLimit = Math.min(size, self.maxImages);

                            // Walk outwards from the position: 0, -1, +1, -2, +2, ...
                            for (int step = 0; step < thumbLimit; ++step) {
                                // Checked again after each slow step: a stack change or a newer
                                // load makes this scan stale, so it bumps the counter and stops.
                                if (self.dirty || startCount < self.loadCounter) {
                                    ++self.loadCounter;
                                    break scan;
                                }

                                int center = position;
                                // A position of -1 ends the scan without loading anything.
                                if (position == -1) {
                                    break scan;
                                }

                                int index;
                                // With size 10 and position 0, step 1 gives -1, which wraps to 9,
                                // and step 2 gives 1.
                                if ((index = center + (step % 2 == 0 ? step / 2
                                        : -((step + 1) / 2))) < 0) {
                                    index = size + index;
                                } else if (index >= size) {
                                    index -= size;
                                }

                                Object[] entry;
                                Integer key = new Integer(index);
                                long imageSize;
                                if ((imageSize =
                                        Long.parseLong(String.valueOf((entry =
                                                (Object[]) (Object[]) self.currentItem
                                                        .getExtraItems().elementAt(index))[1])))
                                        > maxImageMemory) {
                                    self.unloadableKeys.put(key, key);
                                    continue;
                                }

                                // Keeps 10240 bytes of heap in reserve. If even the centre item
                                // does not fit the scan ends; otherwise only that neighbour is
                                // skipped.
                                if (Runtime.getRuntime().freeMemory() - 10240 < imageSize) {
                                    if (position == index) {
                                        break;
                                    }
                                    continue;
                                }

                                Image image = UiStyle.findImage(
                                        self.currentItem.getPeerId(),
                                        (String) (String) entry[0], false);
                                if (self.dirty || startCount < self.loadCounter) {
                                    ++self.loadCounter;
                                    break scan;
                                }

                                if (image == null) {
                                    self.unloadableKeys.put(key, key);
                                    continue;
                                }

                                self.unloadableKeys.remove(key);
                                Image thumbnail = ChatScreen2.scaleImage(image);
                                if (self.dirty || startCount < self.loadCounter) {
                                    ++self.loadCounter;
                                    break scan;
                                }

                                self.thumbnails.put(key, thumbnail);
                                if (step < imageLimit) {
                                    self.fullImages.put(key, image);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                synchronized (self.lock) {
                    size = self.currentItem.getExtraItems().size();
                    int thumbLimit = Math.min(size, self.maxThumbs);
                    int imageLimit = Math.min(size, self.maxImages);
                    // When every item fits in the window nothing needs evicting, so the swap is
                    // skipped.
                    if (thumbLimit < size) {
                        int[] thumbIndices = self.neighborIndices(thumbLimit, self.lastPosition, position);
                        self.loadImageInto(self.thumbnails, thumbIndices[0], thumbIndices[1], true);
                    }

                    if (imageLimit > 0 && imageLimit < size) {
                        int[] imageIndices = self.neighborIndices(imageLimit, self.lastPosition, position);
                        self.loadImageInto(self.fullImages, imageIndices[0], imageIndices[1], false);
                    }
                }
            }

            self.lastPosition = position;
            self.refreshCurrent();
        }
    }

    static int setLoadCount(final ImageCache cache, final int count) {
        cache.loadCounter = count;
        return count;
    }
}
