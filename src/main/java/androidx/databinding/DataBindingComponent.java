package androidx.databinding;

/** What the data binding compiler generates in a Gradle build; the app has no binding adapters with instances. */
public interface DataBindingComponent {
}
