/*
 * Keeps a reference-counted cache of game assets (images, text tables, bitmap fonts, sounds and
 * sprites) indexed by resource id. Each resource has a per-language int config and a shared name
 * table. After startLoading, a caller loads a queue one resource per tickLoading call and can poll
 * progress between calls. unloadQueue releases the same ids and frees those whose count falls to
 * zero. Typed getters cast the shared resources slot, and one shared instance is made by
 * initializeInstance and read through getInstance.
 */
package com.talvatra.puzzle;

import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceManager
{
    public static final float[] SCALE = new float[] {1,1,1,1};
    /**
     * Indexes RES_DIR, so the RES_* values must keep matching the order of that array.
     */
    public static int currentResolution = ResourceManager.RES_BIG;
    public static final int RES_NORMAL = 0;
    public static final int RES_BIG = 1;
    public static final int RES_LARGE = 2;
    public static final int RES_SMALL = 3;
    /**
     * getTranslatedResourceName inserts one of these folders after "/assets/"; RES_NORMAL maps to
     * the empty string, which leaves paths unchanged.
     */
    public static final String[] RES_DIR = new String[] {
        "",
        "big/",
        "large/",
        "small/",
    };

    /**
     * Slot 0 of every config holds the resource type; the meaning of later slots depends on that
     * type, so indices of different kinds overlap.
     */
    private static final int CONFIG_IDX_RES_TYPE = 0;

    private static final int CONFIG_IDX_RESNAME_ID = 1;
    
    //text
    private static final int CONFIG_IDX_TEXTS_COUNT = 2;

    //custom bitmap fonts
    private static final int CONFIG_IDX_FONT_TYPE = 1;
    /**
     * A bitmap font config keeps its descriptor name id in slot 2 and the id of its image resource
     * in slot 3; that id is passed to BitmapFont.
     */
    private static final int CONFIG_IDX_FONT_BITMAP_RESNAME_ID = 2;
    private static final int CONFIG_IDX_FONT_BITMAP_IMAGE_RES_ID = 3;
    //system fonts
    private static final int CONFIG_IDX_FONT_SYSTEM_COLOR = 2;
    private static final int CONFIG_IDX_FONT_SYSTEM_FACE = 3;
    private static final int CONFIG_IDX_FONT_SYSTEM_STYLE = 4;
    private static final int CONFIG_IDX_FONT_SYSTEM_SIZE = 5;
    private static final int CONFIG_IDX_FONT_SYSTEM_OUTLINE = 6;

    //sprites
    private static final int CONFIG_IDX_SPRITE_IMAGES_RES_IDS_START = 2;
    private static final boolean DEBUG = false;

    /**
     * Null until initializeInstance runs, so getInstance returns null before that.
     */
    private static ResourceManager resourceManager;

    //array containing both instances and preloaded data of resources (fonts, texts, etc)
    private Object[] resources;
    
    //resources corresponing config and names
    private int[][][] resourcesConfigs;
    /**
     * Indexed by the name ids stored inside configs, not by resource ids.
     */
    private String[] resourcesNames;

    /**
     * Raised on every loadResource call and lowered by unloadQueue; only the step from 0 to 1
     * loads, and only the step back to 0 frees.
     */
    private byte[] resourcesReferenceCount;

    //resources loading data - queue, index and language id
    private int[] currentResourceLoadingQueue;
    /**
     * Index of the next queue entry to load; it equals the queue length once loading has finished.
     */
    private int currentResourceLoadingQueueEntry;
    private int currentResourceLoadingLanguageId;
    private boolean resourceLoadingFinished;

    public static void initializeInstance(int[][][] resourcesConfigs, String[] resourcesNames) {
        resourceManager = new ResourceManager(resourcesConfigs, resourcesNames);
    }

    public static ResourceManager getInstance() {
        return resourceManager;
    }

    /**
     * Configs are indexed [resId][languageId], and a null entry means that language uses the
     * config at language 5; both arrays are sized by the number of resource ids.
     */
    public ResourceManager(int[][][] resourcesConfigs, String[] resourcesNames) {
        this.resourcesConfigs = resourcesConfigs;
        this.resourcesNames = resourcesNames;
        int resourcesCount = resourcesConfigs.length;
        this.resources = new Object[resourcesCount];
        resourcesReferenceCount = new byte[resourcesCount];
    }

    /**
     * Only the first reference builds the resource; later calls just bump the count. Load errors
     * are swallowed, so the slot stays null while the count still rises, and getters then return
     * null. An id of -1 is a queue placeholder and is neither loaded nor counted.
     */
    private void loadResource(int resId, int languageId) {
        if(resId == -1) {
            return;
        }

        if (resourcesReferenceCount[resId] == 0) {
            int[] resConfig = resourcesConfigs[resId][languageId];
            if (resConfig == null) {
                // fall back to the default language config
                languageId = 5;
                resConfig = resourcesConfigs[resId][languageId];
            }

            Object resource = null;

            int resourceType = resConfig[CONFIG_IDX_RES_TYPE];
            switch(resourceType) {
                case 1: // image
                    try {
                        if (resources[resId] == null) {
                            // on-screen control images are only needed on Xperia Play
                            if(GameCanvas.isXperiaPlay == true || !(resId == 208 || resId == 206
                                    || resId == 211 || resId == 210 || resId == 209
                                    || resId == 207)) 
                                resource = loadImage(resConfig);
                        }
                    } catch (Exception e) {
                        // loading errors are ignored, the resource stays empty
                    }
                    break;

                case 5: // texts
                    try {
                        resource = loadTexts(resConfig);
                    } catch (Exception e) {
                        // loading errors are ignored, the resource stays empty
                    }
                    break;

                case 4: // font
                    try {
                        resource = loadFont(resConfig);
                    } catch (Exception e) {
                        // loading errors are ignored, the resource stays empty
                    }
                    break;

                case 2: // sound
                    try {
                        // Sounds live in AudioSystem keyed by resId, so resource stays null and
                        // the slot for a sound is always null.
                        loadAudio(resId, languageId);
                    } catch (Exception e) {
                        // loading errors are ignored, the resource stays empty
                    }
                    break;

                case 3: // sprite
                    try {
                        resource = loadSprite(resConfig);
                    } catch (Exception e) {
                        // loading errors are ignored, the resource stays empty
                    }
                    break;
            }
            resources[resId] = resource;
        }
        resourcesReferenceCount[resId]++;
    }

    /**
     * Ignores the reference count. Only sounds need explicit release from AudioSystem; for other
     * types, clearing the slot just drops the cached object.
     */
    private void forceUnloadResource(int resId, int languageId) {
        if(resId == -1) {
            return;
        }

        int[] resConfig = resourcesConfigs[resId][languageId];

        if (resConfig == null) {
            // fall back to the default language config
            languageId = 5;
            resConfig = resourcesConfigs[resId][languageId];
        }

        int resourceType = resConfig[CONFIG_IDX_RES_TYPE];
        switch (resourceType) {
            case 2: // sound
                unloadAudio(resId, languageId);
                break;
        }

        resources[resId] = null;
    }
    
    /**
     * Example: with RES_BIG, "/assets/ui.png" becomes "/assets/big/ui.png"; every occurrence of
     * "/assets/" is rewritten.
     */
    private String getTranslatedResourceName(int resnameId) {
        String result = resourcesNames[resnameId];
        return result.replaceAll("/assets/", "/assets/" + RES_DIR[currentResolution]);
    }

    /**
     * Always reads the language 5 config and returns a fresh image without touching the cache or
     * the reference counts.
     */
    public Image loadImage(int resId) throws Exception {
        int[] resConfig = resourcesConfigs[resId][5];
        return loadImage(resConfig);
    }

    private Image loadImage(int[] resConfig) throws Exception {
        int resnameId = resConfig[CONFIG_IDX_RESNAME_ID];

        return Image.createImage(getTranslatedResourceName(resnameId));
    }

    /**
     * Only type 1 builds a font; any other type, including system fonts, leaves null in the slot.
     */
    private BitmapFont loadFont(int[] resConfig) throws Exception {
        int fontType = resConfig[CONFIG_IDX_FONT_TYPE];
        BitmapFont font = null;
        switch (fontType) {
            case 1: // bitmap font
                int resnameId = resConfig[CONFIG_IDX_FONT_BITMAP_RESNAME_ID];
                int fontImageResId = resConfig[CONFIG_IDX_FONT_BITMAP_IMAGE_RES_ID];
                InputStream resourceInputStream = getClass().getResourceAsStream(getTranslatedResourceName(resnameId));
                font = new BitmapFont(resourceInputStream, fontImageResId);
                return font;
            default:
                break;
        }
        return font;
    }

    private void loadAudio(int resId, int languageId) {
        AudioSystem.getInstance().loadSound(resId);
    }

    private void unloadAudio(int resid, int languageId) {
        AudioSystem.getInstance().unloadSound(resid);
    }

    private MSpriteData loadSprite(int[] resConfig) throws Exception {
        int resnameId = resConfig[CONFIG_IDX_RESNAME_ID];
        int spriteImageResId = resConfig[CONFIG_IDX_SPRITE_IMAGES_RES_IDS_START];

        return MSpriteLoader.loadMSprite(getTranslatedResourceName(resnameId), spriteImageResId);
    }

    /**
     * Each line fills one entry after Utils.cutTextId. The file path is used untranslated, so text
     * files do not vary with resolution. The finally block closes the reader even when parsing
     * fails.
     */
    private String[] loadTexts(int[] resConfig) throws Exception {
        int resnameId = resConfig[CONFIG_IDX_RESNAME_ID];
        int textsCount = resConfig[CONFIG_IDX_TEXTS_COUNT];

        String[] texts = new String[textsCount];
        InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(resourcesNames[resnameId]), "UTF-8");
        int i = 0;
        try {
            while (true) {
                String line = Utils.readLine(reader);
                if (line != null) {
                    texts[i] = Utils.cutTextId(line);
                } else {
                    break;
                }
                i++;
            }
        } finally {
            reader.close();
        }
        return texts;
    }

    /**
     * The queue must contain at least one entry, because the first tickLoading reads entry 0
     * before it checks the length.
     */
    public void startLoading(int[] queue, int languageId) {

        resourceLoadingFinished = false;
        currentResourceLoadingQueueEntry = 0;
        currentResourceLoadingQueue = queue;
        currentResourceLoadingLanguageId = languageId;
    }

    /**
     * Loads at most one resource per call so a loading screen can redraw between calls; calls made
     * after finishing do nothing.
     */
    public void tickLoading() {
        if (!resourceLoadingFinished) {
            int resId = currentResourceLoadingQueue[currentResourceLoadingQueueEntry];
            loadResource(resId, currentResourceLoadingLanguageId);

            currentResourceLoadingQueueEntry++;
            resourceLoadingFinished = currentResourceLoadingQueueEntry >= currentResourceLoadingQueue.length;
        }
    }

    public boolean isResourceLoadingFinished() {
        return resourceLoadingFinished;
    }

    /**
     * Integer percentage: for example, 3 of 12 entries loaded gives 3*100/12 = 25. startLoading
     * must run first, or the queue is null.
     */
    public int getLoadingProgress() {
        return currentResourceLoadingQueueEntry * 100 / currentResourceLoadingQueue.length;
    }

    /**
     * Returns the id that the next tick will load, or -1 before startLoading or after the last
     * entry.
     */
    public int getLoadingResourceId() {
        return (currentResourceLoadingQueue != null
               && currentResourceLoadingQueueEntry < currentResourceLoadingQueue.length)
               && currentResourceLoadingQueueEntry >= 0 ? currentResourceLoadingQueue[currentResourceLoadingQueueEntry] : -1;
    }

    /**
     * Pass the same queue and language that were used when loading, so the counts balance and
     * fallback configs resolve the same way. Counts are clamped at zero, so extra unloads do not
     * go negative.
     */
    public void unloadQueue(int[] queue, int languageId) {

        for (int i = 0; i < queue.length; i++) {
            int resId = queue[i];
            if (resId == -1) {
                continue;
            }

            resourcesReferenceCount[resId]--;

            if (resourcesReferenceCount[resId] < 0)
                resourcesReferenceCount[resId] = 0;

            if (resourcesReferenceCount[resId] == 0) {
                forceUnloadResource(resId, languageId);
            }
        }

        System.gc();
    }

    public void unloadAllResources() {
    }

    /**
     * Returns the plain name without the resolution folder. Type 0 resolves like the other
     * name-based types, system fonts give null, and unknown types throw.
     */
    public String getResourceName(int resId, int languageId) {
        int[] resConfig = resourcesConfigs[resId][languageId];
        if (resConfig == null) {
            // fall back to the default language config
            languageId = 5;
            resConfig = resourcesConfigs[resId][languageId];
        }

        String resourceName = null;
        int resourceType = resConfig[CONFIG_IDX_RES_TYPE];

        switch (resourceType) {
            case 0:
            case 5: // texts
            case 1: // image
            case 2: // sound
            case 3: // sprite
                resourceName = resourcesNames[resConfig[CONFIG_IDX_RESNAME_ID]];
                break;

            case 4: // font
                int fontType = resConfig[CONFIG_IDX_FONT_TYPE];
                switch (fontType) {

                    case 1: // bitmap font
                        resourceName = resourcesNames[resConfig[CONFIG_IDX_FONT_BITMAP_RESNAME_ID]];
                        break;

                    case 0: // system font
                        resourceName = null;
                        break;

                    default:
                        throw new RuntimeException("Unknown font type. fontType=" + fontType);
                }
                break;

            default:
                throw new RuntimeException("Unknown resource type. resId=" + resId + ", languageId=" + languageId + ", resType=" + resourceType);
        }
        return resourceName;
    }

    /**
     * Null for system fonts, which have no file behind them.
     */
    public InputStream getResourceInputStream(int resId, int languageId) {
        String resname = getResourceName(resId, languageId);

        return resname == null ? null : getClass().getResourceAsStream(resname);
    }

    /**
     * Null for -1, for an id never loaded, or for an id whose load failed; a slot holding another
     * type throws ClassCastException.
     */
    public BitmapFont getFont(int resIdFont)
    {
        return resIdFont == -1 ? null : (BitmapFont)resources[resIdFont];
    }

    public Image getImage(int imageResId)
    {
        return imageResId == -1 ? null : (Image)resources[imageResId];
    }

    public MSpriteData getSprite(int spriteResId) {
        return spriteResId == -1 ? null : (MSpriteData)resources[spriteResId];
    }

    /**
     * Null if either id is -1 or the text table is not loaded; textId indexes the lines in file
     * order.
     */
    public String getText(int textsResId, int textId) {
        String[] texts = null;
        return (textsResId != -1 && textId != -1) ? (((texts = (String[])resources[textsResId]) != null)? texts[textId] : null) : null;
    }

    private void verifyResourceId(int resId, String type) {
    }

    private void verifyTextId(int textsResId, int textId) {
    }

    /**
     * Returns the internal array itself, so writes through it change the cache.
     */
    public Object[] getResourcesArray() {
        return resources;
    }
}
