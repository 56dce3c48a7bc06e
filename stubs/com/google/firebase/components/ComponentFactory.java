/* Stand-in for the component factory interface of ML Kit's component runtime (not rebuilt
   here). */
package com.google.firebase.components;

public interface ComponentFactory {
    Object create(ComponentContainer container);
}
