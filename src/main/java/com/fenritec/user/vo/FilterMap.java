/*
 * Describes one row of a local SQL table. String constants name the table and its columns,
 * CREATE_TABLE builds the schema statement from those same constants, and private fields with
 * getters and setters hold one row's values in memory. The class is marked deprecated. Six of the
 * seven fields have a column; isSelected is not in the schema.
 */
package com.fenritec.user.vo;

@Deprecated
public class FilterMap {

    /**
     * CREATE_TABLE reuses these names, so renaming a constant changes the schema string too. A
     * table that already exists keeps its old columns, because IF NOT EXISTS skips the statement.
     */
    public static final String TABLE_NAME = "FilterMap";
    public static final String COL_ID = "id";
    public static final String COL_FILTER_CATEGORY = "filterCategory";
    public static final String COL_VERTICAL_TYPE = "verticalType";
    public static final String COL_FILTER_ITEM_ID = "filterItemId";
    public static final String COL_FILTER_ITEM_NAME = "filterItemName";
    public static final String COL_FILTER_COUNT = "filterCount";


    /**
     * Can run on every start without error when the table already exists. The schema declares no
     * key or uniqueness on id, which defaults to 0, and filterCount also defaults to 0 when an
     * insert omits it.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " ("
            + "" + COL_ID + " INTEGER DEFAULT 0, "
            + "" + COL_FILTER_CATEGORY + " TEXT , "
            + "" + COL_FILTER_ITEM_ID + " INTEGER , "
            + "" + COL_FILTER_ITEM_NAME + " TEXT , "
            + "" + COL_FILTER_COUNT + " INTEGER DEFAULT 0 , "
            + "" + COL_VERTICAL_TYPE + " TEXT"
            +")";


    private Integer id;
    private String filterCategory;
    private Integer filterItemId;
    private String filterItemName;
    private Integer filterCount;
    /**
     * Absent from CREATE_TABLE, so it is never a stored column and starts false on each new
     * instance.
     */
    private boolean isSelected;
    private String verticalType;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFilterCategory() {
        return filterCategory;
    }

    public void setFilterCategory(String filterCategory) {
        this.filterCategory = filterCategory;
    }

    public Integer getFilterItemId() {
        return filterItemId;
    }

    public void setFilterItemId(Integer filterItemId) {
        this.filterItemId = filterItemId;
    }

    public String getFilterItemName() {
        return filterItemName;
    }

    public void setFilterItemName(String filterItemName) {
        this.filterItemName = filterItemName;
    }

    public Integer getFilterCount() {
        return filterCount;
    }

    public void setFilterCount(Integer filterCount) {
        this.filterCount = filterCount;
    }

    public String getVerticalType() {
        return verticalType;
    }

    public void setVerticalType(String verticalType) {
        this.verticalType = verticalType;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
