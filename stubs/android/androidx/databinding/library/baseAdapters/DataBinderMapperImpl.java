package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/** Stand-in for databinding-adapters' mapper, which no registry serves: maps no layouts. */
public class DataBinderMapperImpl extends DataBinderMapper {
}
