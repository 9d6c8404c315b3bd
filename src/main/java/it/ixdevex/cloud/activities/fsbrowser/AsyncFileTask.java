/*
 * Declares one untyped-result operation over a varargs list of files.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.domain.File;

public interface AsyncFileTask<T extends File> {
    Object execute(T ...params);

}
