package com.brabelia.bridges.io;

/**
 * An option of a bridge, or a user-defined property of an import: a name with a type, a value and
 * how both are shown.
 */
public class BrabeLiaOptionInfo {

    private final String name;
    private final String type;
    private final String displayName;
    private final String value;
    private final Object displayValue;

    /**
     * @param displayName the name to show; null to show the name
     * @param displayValue the value to show; null to show the value
     */
    public BrabeLiaOptionInfo(String name, String type, String displayName, String value, Object displayValue) {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
        this.value = value;
        this.displayValue = displayValue;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getValue() {
        return value;
    }

    public Object getDisplayValue() {
        return displayValue;
    }
}
