/*
 * An empty abstract ViewModel that Cache extends.
 */
package cache;

import androidx.lifecycle.ViewModel;

public abstract class CacheKey extends ViewModel {
}
