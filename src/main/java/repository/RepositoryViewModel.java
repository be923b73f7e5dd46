package repository;

import androidx.lifecycle.ViewModel;

/**
 * Abstract ViewModel with no members of its own; Repository extends it.
 */
public abstract class RepositoryViewModel extends ViewModel {
}
