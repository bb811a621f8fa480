// Stand-in of the SkinsRestorer API for the stand-in server.
package net.skinsrestorer.api.property;

/** A skin as the game's "textures" profile property: its value is Base64 of the textures JSON. */
public class SkinProperty {

    private final String value;

    public SkinProperty(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
