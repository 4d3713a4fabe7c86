// Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type (host, not served here): a data-fixer type; block entity types are built with none.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
