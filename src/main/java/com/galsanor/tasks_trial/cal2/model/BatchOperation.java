package com.galsanor.tasks_trial.cal2.model;

import com.google.api.client.util.Key;

/**
 * Contains the batch operation type.
 * 
 */
public class BatchOperation {

  /** Insert operation. */
  public static final BatchOperation INSERT = of("insert");

  /** Query operation. */
  public static final BatchOperation QUERY = of("query");

  /** Update operation. */
  public static final BatchOperation UPDATE = of("update");

  /** Delete operation. */
  public static final BatchOperation DELETE = of("delete");

  /** Operation type. */
  @Key("@type")
  public String type;

  /** Return an instance with the given type. */
  public static BatchOperation of(String type) {
    // Each call builds a new instance. The shared constants have a public mutable type, so
    // changing one affects every user.
    BatchOperation result = new BatchOperation();
    result.type = type;
    return result;
  }
}
