/*
 * Holds the primary and secondary page data (MapCollection) of a PDF view together with their
 * hotspot lists, and clear() frees all four. Setters only store the given reference, so clear()
 * releases whatever is held when it runs, and every getter returns null afterward.
 */
package com.bravano.vvportal.download2;

import com.bravano.vvportal.viewer.pdf.model.MapCollection;
import com.bravano.vvportal.viewer.pdf.model.PageMark;

import java.util.ArrayList;

public class PdfRenderState {
    /** 主要页面数据 */
    private MapCollection primaryRenderer;
    /** 次要页面数据 */
    private MapCollection secondaryRenderer;
    /** 主要超链 */
    private ArrayList<PageMark> primaryHotspots;
    /** 次要超链 */
    private ArrayList<PageMark> secondaryHotspots;

    /** 销毁原数据 */
    public void clear() {
        // Each renderer is released before its field is nulled, so a second clear() finds nothing
        // to release.
        if (primaryRenderer != null) {
                primaryRenderer.release();
                primaryRenderer = null;
        }
        if (secondaryRenderer != null) {
                secondaryRenderer.release();
                secondaryRenderer = null;
        }

        if (primaryHotspots != null) {
            // The stored list is the same object the caller passed in, so clearing it here also
            // empties any reference the caller still holds.
            primaryHotspots.clear();
                primaryHotspots = null;
        }
        if (secondaryHotspots != null) {
            secondaryHotspots.clear();
                secondaryHotspots = null;
        }
    }

    /**
     * @description 更新主要画面
     */
    public void setPrimaryRenderer(MapCollection mapCollection) {
            // A previous renderer, if any, is not released here; only clear() releases.
            primaryRenderer = mapCollection;
    }

    /**
     * @description 更新主要画面超链
     */
    public void setPrimaryHotspots(ArrayList<PageMark> hotspots) {
            primaryHotspots = hotspots;
    }

    /**
     * @return 获取主要画面
     * @description 获取主要画面
     */
    public MapCollection getPrimaryRenderer() {
            return primaryRenderer;
    }

    /**
     * @description 更新次要画面
     */
    public void setSecondaryRenderer(MapCollection mapCollection) {
            secondaryRenderer = mapCollection;
    }

    /**
     * @description 更新次要画面超链
     */
    public void setSecondaryHotspots(ArrayList<PageMark> hotspots) {
            secondaryHotspots = hotspots;
    }

    /**
     * @return 获取次要画面
     * @description 获取次要画面
     */
    public MapCollection getSecondaryRenderer() {
            return secondaryRenderer;
    }

    /**
     * @return 获取主要超链
     * @description 获取主要超链
     */
    public ArrayList<PageMark> getPrimaryHotspots() {
            return primaryHotspots;
    }

    /**
     * @return 获取次要超链
     * @description 获取次要超链
     */
    public ArrayList<PageMark> getSecondaryHotspots() {
            return secondaryHotspots;
    }
}
