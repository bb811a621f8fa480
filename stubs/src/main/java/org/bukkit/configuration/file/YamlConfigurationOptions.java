// Stand-in of the Bukkit API for the stand-in server.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationOptions;

public class YamlConfigurationOptions extends ConfigurationOptions {

    private List<String> header = Collections.emptyList();

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** Lines written as "# " comments above the saved YAML; a null line is a blank one. */
    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    /** The header as one text, lines split at "\n". */
    public YamlConfigurationOptions header(String value) {
        return setHeader(value == null ? null : Arrays.asList(value.split("\n")));
    }
}
