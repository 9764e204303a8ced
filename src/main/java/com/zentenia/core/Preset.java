package com.zentenia.core;

public class Preset {
    private String name = "";
    private Filter[] filters = new Filter[0];

    public void setName(String name) {
        this.name = name;
    }

    public void setFilters(Filter[] filters) {
        this.filters = filters;
    }

    public String convertToJSON() {
        return "{\"name\":\"" + name + "\",\"filters\":[]}";
    }
}
