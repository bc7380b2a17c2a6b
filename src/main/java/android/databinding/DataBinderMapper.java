/*
 * Each lookup is passed along a list of mappers, and the first useful answer is returned. The
 * first lookup builds that list from the app module's mapper, then adds depth first every mapper
 * that each one reports through collectDependencies. Later lookups ask the mappers in list order
 * and stop at the first non-null or non-zero result. All four lookups share the list, which is
 * built once under the instance lock.
 */
package android.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The mapper DataBindingUtil creates with {@code new}. It hands each call to the app's mapper and
 * to every mapper those collect as dependencies; the module mappers override every call.
 */
public class DataBinderMapper {
    public static final int TARGET_MIN_SDK = 21;

    /**
     * Stays null until the first lookup. After that it holds each mapper class at most once, in
     * discovery order, and that order decides which mapper answers when two could.
     */
    private List<DataBinderMapper> mappers;

    /**
     * Synchronized so that two threads making their first lookup don't both build the list. The
     * field is assigned before addMapper runs because addMapper iterates it.
     */
    private synchronized List<DataBinderMapper> getMappers() {
        if (mappers == null) {
            mappers = new ArrayList<>();
            addMapper(new au.gov.welsarix.childsupport.DataBinderMapperImpl());
        }
        return mappers;
    }

    /**
     * A mapper whose exact class is already listed is skipped, which also ends recursion when
     * dependencies point back at each other. Otherwise the mapper is appended before its
     * dependencies are visited, so a mapper always precedes the ones it pulls in.
     */
    private void addMapper(DataBinderMapper mapper) {
        for (DataBinderMapper known : mappers) {
            if (known.getClass() == mapper.getClass()) {
                return;
            }
        }
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            addMapper(dependency);
        }
    }

    /**
     * Returns the first binding any mapper builds for this layout id, or null when none knows the
     * layout. The View[] overload below follows the same first-wins order.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        for (DataBinderMapper mapper : getMappers()) {
            ViewDataBinding binding = mapper.getDataBinder(component, view, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        for (DataBinderMapper mapper : getMappers()) {
            ViewDataBinding binding = mapper.getDataBinder(component, views, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Here 0 stands for an unknown tag, so the first non-zero id wins and 0 comes back when no
     * mapper knows the tag.
     */
    public int getLayoutId(String tag) {
        for (DataBinderMapper mapper : getMappers()) {
            int layoutId = mapper.getLayoutId(tag);
            if (layoutId != 0) {
                return layoutId;
            }
        }
        return 0;
    }

    public String convertBrIdToString(int id) {
        for (DataBinderMapper mapper : getMappers()) {
            String name = mapper.convertBrIdToString(id);
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    /**
     * The base reports no dependencies. A mapper that brings in other modules overrides this, and
     * addMapper walks the returned list.
     */
    public List<DataBinderMapper> collectDependencies() {
        return new ArrayList<>();
    }
}
