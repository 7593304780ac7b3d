package ru.dorveto.livewallpapers.render;

import java.util.Comparator;

public final class DepthComparator implements Comparator {

    public DepthComparator(Scene s) {}



    /**
     * Orders ascending by depth. Equal depths return 0, so the sort keeps their order.
     */
    @Override
    public final int compare(Object a, Object b) {
        Layer d1 = (Layer)a;
        Layer d2 = (Layer)b;
        float weight0 = d1.getDepth();
        float weight1 = d2.getDepth();
        if (weight0 < weight1) {
            return -1;
        }
        return weight0 > weight1 ? 1 : 0;
    }
}
