/* Stand-in for the host's type service, which the Query type is read with. */
package com.torneno.type;

public class ExtendedTypeService {
}
