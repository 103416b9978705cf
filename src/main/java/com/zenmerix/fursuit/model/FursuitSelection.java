/*
 * Mutable holder for one player's appearance choices: a style or texture and a color per body
 * part, clothing styles and colors keyed by category, and an enabled flag. Every value starts as
 * null, and the flag starts as false. Setters store what they are given without checks, so readers
 * must treat null as "not chosen". copy gives an independent snapshot that can be edited without
 * touching the source.
 */
package com.zenmerix.fursuit.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class FursuitSelection {
    /**
     * All 23 part fields are plain strings with no validation. Each new field here also needs a
     * matching line in copy, or copies will drop it.
     */
    private String skinColor;
    private String eyesTexture;
    private String eyesColor;
    private String eyebrowsTexture;
    private String eyebrowsColor;
    private String makeupStyle;
    private String makeupColor;
    private String hairStyle;
    private String hairColor;
    private String hornsStyle;
    private String hornsColor;
    private String headFurStyle;
    private String headFurColor;
    private String earsStyle;
    private String earsColor;
    private String snoutStyle;
    private String snoutColor;
    private String beardStyle;
    private String beardColor;
    private String backFurStyle;
    private String backFurColor;
    private String tailStyle;
    private String tailColor;
    /**
     * Clothing choices keyed by category id. LinkedHashMap keeps insertion order, and the getters'
     * copies keep that order too. A category may be mapped to null, which getDressStyle cannot
     * tell apart from an absent key.
     */
    private final Map<String, String> dressStyles = new LinkedHashMap<>();
    private final Map<String, String> dressColors = new LinkedHashMap<>();
    /**
     * Defaults to false, so a fresh selection stays disabled until setEnabled(true) is called, as
     * the furcode import does.
     */
    private boolean enabled;

    public FursuitSelection() {
    }

    /**
     * Strings are immutable, so sharing them is enough, but the maps are filled entry by entry
     * into the copy's own maps. Example: after copying, setDressStyle("hat", "b") on the copy
     * leaves the original's value for "hat" unchanged.
     */
    public FursuitSelection copy() {
        FursuitSelection copy = new FursuitSelection();
        copy.skinColor = this.skinColor;
        copy.eyesTexture = this.eyesTexture;
        copy.eyesColor = this.eyesColor;
        copy.eyebrowsTexture = this.eyebrowsTexture;
        copy.eyebrowsColor = this.eyebrowsColor;
        copy.makeupStyle = this.makeupStyle;
        copy.makeupColor = this.makeupColor;
        copy.hairStyle = this.hairStyle;
        copy.hairColor = this.hairColor;
        copy.hornsStyle = this.hornsStyle;
        copy.hornsColor = this.hornsColor;
        copy.headFurStyle = this.headFurStyle;
        copy.headFurColor = this.headFurColor;
        copy.earsStyle = this.earsStyle;
        copy.earsColor = this.earsColor;
        copy.snoutStyle = this.snoutStyle;
        copy.snoutColor = this.snoutColor;
        copy.beardStyle = this.beardStyle;
        copy.beardColor = this.beardColor;
        copy.backFurStyle = this.backFurStyle;
        copy.backFurColor = this.backFurColor;
        copy.tailStyle = this.tailStyle;
        copy.tailColor = this.tailColor;
        copy.dressStyles.putAll(this.dressStyles);
        copy.dressColors.putAll(this.dressColors);
        copy.enabled = this.enabled;
        return copy;
    }

    public String getSkinColor() {
        return skinColor;
    }

    public void setSkinColor(String skinColor) {
        this.skinColor = skinColor;
    }

    public String getEyesTexture() {
        return eyesTexture;
    }

    public void setEyesTexture(String eyesTexture) {
        this.eyesTexture = eyesTexture;
    }

    public String getEyesColor() {
        return eyesColor;
    }

    public void setEyesColor(String eyesColor) {
        this.eyesColor = eyesColor;
    }

    public String getEyebrowsTexture() {
        return eyebrowsTexture;
    }

    public void setEyebrowsTexture(String eyebrowsTexture) {
        this.eyebrowsTexture = eyebrowsTexture;
    }

    public String getEyebrowsColor() {
        return eyebrowsColor;
    }

    public void setEyebrowsColor(String eyebrowsColor) {
        this.eyebrowsColor = eyebrowsColor;
    }

    public String getMakeupStyle() {
        return makeupStyle;
    }

    public void setMakeupStyle(String makeupStyle) {
        this.makeupStyle = makeupStyle;
    }

    public String getMakeupColor() {
        return makeupColor;
    }

    public void setMakeupColor(String makeupColor) {
        this.makeupColor = makeupColor;
    }

    public String getHairStyle() {
        return hairStyle;
    }

    public void setHairStyle(String hairStyle) {
        this.hairStyle = hairStyle;
    }

    public String getHairColor() {
        return hairColor;
    }

    public void setHairColor(String hairColor) {
        this.hairColor = hairColor;
    }

    public String getHornsStyle() {
        return hornsStyle;
    }

    public void setHornsStyle(String hornsStyle) {
        this.hornsStyle = hornsStyle;
    }

    public String getHornsColor() {
        return hornsColor;
    }

    public void setHornsColor(String hornsColor) {
        this.hornsColor = hornsColor;
    }

    public String getHeadFurStyle() {
        return headFurStyle;
    }

    public void setHeadFurStyle(String headFurStyle) {
        this.headFurStyle = headFurStyle;
    }

    public String getHeadFurColor() {
        return headFurColor;
    }

    public void setHeadFurColor(String headFurColor) {
        this.headFurColor = headFurColor;
    }

    public String getEarsStyle() {
        return earsStyle;
    }

    public void setEarsStyle(String earsStyle) {
        this.earsStyle = earsStyle;
    }

    public String getEarsColor() {
        return earsColor;
    }

    public void setEarsColor(String earsColor) {
        this.earsColor = earsColor;
    }

    public String getSnoutStyle() {
        return snoutStyle;
    }

    public void setSnoutStyle(String snoutStyle) {
        this.snoutStyle = snoutStyle;
    }

    public String getSnoutColor() {
        return snoutColor;
    }

    public void setSnoutColor(String snoutColor) {
        this.snoutColor = snoutColor;
    }

    public String getBeardStyle() {
        return beardStyle;
    }

    public void setBeardStyle(String beardStyle) {
        this.beardStyle = beardStyle;
    }

    public String getBeardColor() {
        return beardColor;
    }

    public void setBeardColor(String beardColor) {
        this.beardColor = beardColor;
    }

    public String getBackFurStyle() {
        return backFurStyle;
    }

    public void setBackFurStyle(String backFurStyle) {
        this.backFurStyle = backFurStyle;
    }

    public String getBackFurColor() {
        return backFurColor;
    }

    public void setBackFurColor(String backFurColor) {
        this.backFurColor = backFurColor;
    }

    public String getTailStyle() {
        return tailStyle;
    }

    public void setTailStyle(String tailStyle) {
        this.tailStyle = tailStyle;
    }

    public String getTailColor() {
        return tailColor;
    }

    public void setTailColor(String tailColor) {
        this.tailColor = tailColor;
    }

    /**
     * Returns null both when the category was never set and when it was set to null.
     */
    public String getDressStyle(String categoryId) {
        return dressStyles.get(categoryId);
    }

    public void setDressStyle(String categoryId, String dressStyle) {
        // A null category id is ignored, so the map never holds a null key. A null style value is
        // still stored.
        if (categoryId == null) {
            return;
        }
        dressStyles.put(categoryId, dressStyle);
    }

    public String getDressColor(String categoryId) {
        return dressColors.get(categoryId);
    }

    /**
     * Same null-key rule as setDressStyle.
     */
    public void setDressColor(String categoryId, String dressColor) {
        if (categoryId == null) {
            return;
        }
        dressColors.put(categoryId, dressColor);
    }

    /**
     * Each call returns a fresh ordered copy, so editing it does not change this selection; use
     * setDressStyle to make changes.
     */
    public Map<String, String> getDressStyles() {
        return new LinkedHashMap<>(dressStyles);
    }

    public Map<String, String> getDressColors() {
        return new LinkedHashMap<>(dressColors);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
