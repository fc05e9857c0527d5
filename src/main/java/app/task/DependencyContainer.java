package app.task;

import java.util.Collection;

/**
 * Holds the items its owner waits for.
 */
public interface DependencyContainer<D>
{
	void addDependencyItem(D item);

	Collection<D> getDependencies();
}
