package androidx.databinding;

/**
 * What the data binding compiler generates in a Gradle build (Maven has none): the mapper DataBindingUtil asks,
 * merging the app's com.zenvoto.mobile_terminal.DataBinderMapperImpl, which it loads by name.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper("com.zenvoto.mobile_terminal");
    }
}
