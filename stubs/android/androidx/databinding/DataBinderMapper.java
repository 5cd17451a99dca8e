package androidx.databinding;

import java.util.Collections;
import java.util.List;

/** Stand-in for databinding-runtime's DataBinderMapper, which no registry serves. */
public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
