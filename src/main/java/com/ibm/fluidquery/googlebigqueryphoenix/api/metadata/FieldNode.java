package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeFactory;

/**
 * A field of a catalog table, or of a complex field.
 */
public abstract class FieldNode
{
  private final FieldContainer container;
  private String name;
  private boolean nullable;
  private String description;
  private String definition;
  private int position;
  private ResultKind resultKind = ResultKind.NATIVE;

  protected FieldNode(final FieldContainer container)
  {
    this.container = container;
  }

  public FieldContainer getContainer()
  {
    return container;
  }

  /**
   * The complex field this one belongs to; null for a table's own field.
   */
  public ComplexField getParent()
  {
    return container instanceof ComplexField ? (ComplexField)container : null;
  }

  public boolean isComposite()
  {
    return false;
  }

  /**
   * An element of a LIST has no name of its own.
   */
  public boolean isAnonymous()
  {
    return name == null || name.isEmpty();
  }

  /**
   * Sets how the field's value is given.
   *
   * @param flags unused; 0
   */
  public void configure(final ResultKind kind, final int flags)
  {
    this.resultKind = kind;
  }

  public ResultKind getResultKind()
  {
    return resultKind;
  }

  public TypeFactory getFactory()
  {
    return TypeFactory.INSTANCE;
  }

  public String getName() { return name; }
  public void setName(final String name) { this.name = name; }
  public boolean isNullable() { return nullable; }
  public void setNullable(final boolean nullable) { this.nullable = nullable; }
  public String getDescription() { return description; }
  public void setDescription(final String description) { this.description = description; }
  public String getDefinition() { return definition; }
  public void setDefinition(final String definition) { this.definition = definition; }
  public int getPosition() { return position; }
  public void setPosition(final int position) { this.position = position; }
}
