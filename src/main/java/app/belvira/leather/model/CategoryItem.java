/*
 * Carries a category's id, title and item count as strings taken from a ten-argument constructor;
 * the no-argument form leaves all three empty.
 */
package app.belvira.leather.model;

public class CategoryItem {
    private String id = "";
    private String title = "";
    private String postCount = "";

    public CategoryItem() {
    }

    /**
     * Only id, title and postCount (the item count) are kept. menuKey, parentId, parentTitle and
     * the four trailing arguments are dropped.
     */
    public CategoryItem(String id, String title, String menuKey, String parentId, String parentTitle,
                        String postCount, String extra1, String extra2, String extra3, String extra4) {
        this.id = id;
        this.title = title;
        // postCount stays a string, so a caller that needs a number must parse it, including the
        // "" left by the empty constructor.
        this.postCount = postCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPostCount() {
        return postCount;
    }
}
