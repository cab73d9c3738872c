package com.ixdaria.afc.event;

/**
 * Listens to the files a backup set changes outside its own index.
 */
public interface ExternalFileEventListener extends EventListener {
}
