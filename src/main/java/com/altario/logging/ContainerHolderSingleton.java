/*
 * Shares Tag Manager container holders across classes through one static list: holders are added
 * once and found later by container id.
 */
package com.altario.logging;

import com.google.android.gms.tagmanager.ContainerHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// helps sharing container holders between classes
public class ContainerHolderSingleton {

  private static List holders = new ArrayList();

  /**
   * Scans in insertion order, ignoring case and skipping holders without a container; the first
   * match wins, and a null id or no match gives null.
   */
  public static ContainerHolder findHolder(String id) {

    if (id != null) {
      Iterator iterator = holders.iterator();
      while (iterator.hasNext()) {
        ContainerHolder containerHolder = (ContainerHolder) iterator.next();
        if (containerHolder.getContainer() != null) {
          if (id.equalsIgnoreCase(containerHolder.getContainer().getContainerId())) {
            return containerHolder;
          }
        }
      }
    }
    return null;
  }

  public static void addHolder(ContainerHolder containerHolder) {
    holders.add(containerHolder);
  }
}
