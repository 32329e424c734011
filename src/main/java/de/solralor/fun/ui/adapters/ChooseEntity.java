package de.solralor.fun.ui.adapters;

/**
 * One choice of a ChooseAdapter list: its title and the drawable id of its icon.
 */
public class ChooseEntity {

    private final String title;
    private final int resourceId;

    public ChooseEntity(String title, int resourceId) {
        this.title = title;
        this.resourceId = resourceId;
    }

    public String getTitle() {
        return title;
    }

    public int getResourceId() {
        return resourceId;
    }
}
