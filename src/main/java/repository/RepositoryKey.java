package repository;

public interface RepositoryKey {
}
