package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.PropertyEvaluator;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.renderer.base.Band;
import com.inet.report.renderer.base.BandLayout;
import com.inet.report.renderer.base.ElementLayout;
import com.inet.report.renderer.base.SectionLayout;
import com.inet.report.renderer.doc.StructureWriter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Find possible table elements and add the necessary Tags to the section.
 *
 */
class TableTagger {

  /**
   * Bands to scan. When several bands have the same area type, the last one in this array wins.
   */
  @Nonnull
  private BandLayout[] layouts;

  private ReportProperties properties;

  /**
   * Create a new instance.
   *
   * @param layouts the generated layouts
   * @param properties the properties to check for pfdua
   */
  public TableTagger( @Nonnull BandLayout[] layouts, @Nonnull ReportProperties properties ) {
    this.layouts = layouts;
    this.properties = properties;
  }

  /**
   * Detect possible tables in the layout.
   *
   * <p>
   * A possible table can only have one header and on details section. And every column in the
   * header and body must overlap horizontal.
   * </p>
   */
  public void detectTable() {
    // A report formatted with multiple columns is never tagged as a table.
    if( properties.isFormatWithMultipleColumns() ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "PDF/UA - multi columns can't detect as table" );
      }
      return;
    }

    Band headerBand = null;
    Band detailsBand = null;
    for( BandLayout layout : layouts ) {
      Band band = layout.getBand();
      // Area type 2 gives the body, and types 1 and 5 give the header. A later layout of the same
      // kind replaces an earlier one.
      switch( band.getArea().getType() ) {
        case 2:
          detailsBand = band;
          break;
        case 1:
        case 5:
          headerBand = band;
          break;
      }
    }
    if( detailsBand == null || headerBand == null ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "PDF/UA - header section not found for table tags" );
      }
      return;
    }
    // Fallback when every header section is suppressed or fails to evaluate: use the last section.
    SectionLayout headerSection = headerBand.getSectionLayout( headerBand.getSectionCount() - 1 );
    // Walks from the last section upwards. The first section that is not suppressed becomes the
    // header.
    for( int i = headerBand.getSectionCount() - 1; i >= 0; i-- ) {
      SectionLayout cand = headerBand.getSectionLayout( i );
      Section section = cand.getSection();
      FormulaField suppressFormula = section.getSuppressFormula();
      // A section whose suppress state cannot be evaluated is skipped, not treated as visible.
      try {
        // a suppress formula that is not evaluated at once counts as not suppressed
        if( suppressFormula != null && suppressFormula.getEvaluateTime() != 0
            || !PropertyEvaluator.evalBooleanProperty( suppressFormula, section.isSuppress(), null ) ) {
          headerSection = cand;
          break;
        }
      } catch( ReportException ex ) {
        // ignore any error here
      }
    }
    List<ElementLayout<Element>> headerElements = collectElements( headerSection, true );
    if( headerElements == null ) {
      return;
    }
    SectionLayout tdSection = null;
    // Exactly one visible details section must exist. Finding none, or a second one, leaves
    // tdSection null.
    for( int i = detailsBand.getSectionCount() - 1; i >= 0; i-- ) {
      SectionLayout cand = detailsBand.getSectionLayout( i );
      //ignore all sections that are suppressed
      Section section = cand.getSection();
      FormulaField suppressFormula = section.getSuppressFormula();
      try {
        if( suppressFormula != null && suppressFormula.getEvaluateTime() != 0
            || !PropertyEvaluator.evalBooleanProperty( suppressFormula, section.isSuppress(), null ) ) {
          if( tdSection != null ) {
            //only one details is possible.
            tdSection = null;
            break;
          }
          tdSection = cand;
        }
      } catch( ReportException ex ) {
        // ignore any error here
      }
    }
    if( tdSection == null ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "PDF/UA - only one details section is possible." );
      }
      return;
    }
    List<ElementLayout<Element>> bodyElements = collectElements( tdSection, false );
    if( bodyElements == null ) {
      return;
    }

    //and now it will be possible that both sections are not a table.
    //Check count, if count is different we guess header and details are from different layouts
    if( headerElements.size() == 0 || headerElements.size() != bodyElements.size() ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "PDF/UA - possible table header/body has different element count: " + headerElements.size() + "/"
                         + bodyElements.size() );
      }
      return;
    }
    //check if all headers are overlap the detail at the same position, otherwise it is not a 1:1 column
    for( int i = 0; i < headerElements.size(); i++ ) {
      // Columns are paired by their position in the two lists. Both lists must therefore list the
      // same columns in the same left-to-right order.
      if( !overlapsHorizontally( headerElements.get( i ), bodyElements.get( i ) ) ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "PDF/UA - possible table header/body does not overlap horzontal for column " + i );
        }
        return;
      }
    }

    // Tags are set only after every check has passed. The header section becomes the table and the
    // details section its row.
    headerSection.setTag( StructureTag.Table );
    tdSection.setTag( StructureTag.TR );
    // One shared command marks every header element as a column cell with index 1 and span 1.
    ColumnStructureCommand command = new ColumnStructureCommand( StructureWriter.Scope.Column, 1, 1 );
    for( ElementLayout<Element> element : headerElements ) {
      element.addStructure( command );
    }
    for( ElementLayout<Element> element : bodyElements ) {
      element.setTag( StructureTag.TD );
    }
  }

  /**
   * Check and collect all element inside the given sections.
   *
   * <p>
   * Rules:
   * <ul>
   * <li>only element types 35 and 36 are accepted, types 37 and 38 are skipped</li>
   * <li>a header accepts type 35 and fields that are not evaluated at once, a body only type 36</li>
   * <li>the elements must be ordered from left to right and overlap vertical</li>
   * </ul>
   * </p>
   *
   * @param section the section to check
   * @param header true if the section is the table header
   * @return the list of element or null when no possible table is possible
   */
  @Nullable
  private <T extends Element> List<ElementLayout<T>> collectElements( SectionLayout section, boolean header ) {
    // right border of the previous column
    int col = 0;
    ArrayList<ElementLayout<T>> result = new ArrayList<>();
    // Last accepted element. Elements of types 37 and 38 never become it.
    ElementLayout elementBefore = null;
    column:
    for( int index = 0; index < section.getElementCount(); index++ ) {
      ElementLayout element = section.getElementLayout( index );
      Element e = element.getElement();
      int type = e.getType();
      Boolean valid;
      elementType:
      switch( type ) {
        // Type 35 passes only in a header, because valid must differ from header.
        case 35:
          valid = Boolean.FALSE;
          break;
        case 36:
          // field elements
          if( header ) {
            Field field = e.getField();
            if( field != null ) {
              switch( field.getType() ) {
                // A formula field evaluated at time 0 gets TRUE, which a header rejects. If the
                // evaluate time cannot be read, control falls through to valid = TRUE and the
                // header is rejected.
                case 13:
                  try {
                    // when the formula is only on print so it will be a text header
                    valid = ((FormulaField)field).getEvaluateTime() == 0;
                    break elementType;
                  } catch( ReportException ignore ) {
                    // assume when it is an error there is no table
                    break;
                  }
                // Type 16 fields are accepted in a header and rejected in a body.
                case 16:
                  valid = Boolean.FALSE;
                  break elementType;
                default:
                  break;
              }
            }
          }
          // Reached for every type 36 in a body. In a header it is reached for a null field or any
          // other field type, and the header then rejects it.
          valid = Boolean.TRUE;
          break;
        case 37:
        case 38:
          // Skipped entirely: the element is not added, and it moves neither the column border nor
          // the vertical reference.
          continue column;
        default:
          // Any other element type means the whole section cannot be a table.
          valid = null;
          break;
      }
      // valid must be the opposite of header: FALSE passes only in a header, TRUE only in a body.
      if( valid == null || valid.booleanValue() == header ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "PDF/UA - possible table header/body section contains not acceped element type: " + type );
        }
        return null;
      }
      int elementX = e.getX();
      // Up to 30 units of overlap with the previous column are tolerated. With col = 200, x = 175
      // passes and x = 165 fails.
      if( elementX < col - 30 ) {
        // column is over the previous column. Always wrong!
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "PDF/UA - element for column " + index + " overlap previous column." );
        }
        return null;
      }
      int elementRight = elementX + e.getWidth();
      // An element that ends before the previous right border cannot be the next column to the
      // right.
      if( elementRight < col ) {
        // an additional column do not expand the table to right.
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "PDF/UA - element for column " + index + " is left from column " + ( index - 1 )
                           + ". Possible wrong element order." );
        }
        return null;
      }
      // Each element must share some vertical range with the previous accepted one, so all columns
      // lie in one row.
      if( elementBefore != null && !overlapsVertically( elementBefore, element ) ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "PDF/UA - element for column " + index + " does not overlap horzontal the previous element." );
        }
        return null;
      }
      col = elementRight;
      elementBefore = element;
      result.add( (ElementLayout<T>)element );
    }
    // The list is empty when the section holds only skipped types. The caller rejects an empty
    // header.
    return result;
  }

  /**
   * Check both elements have at least ony pixel horizontal in common.
   *
   * @param e1 first element
   * @param e2 second element
   * @return true if bounding overlap horizontal
   */
  private static boolean overlapsHorizontally( ElementLayout e1, ElementLayout e2 ) {
    Element element1 = e1.getElement();
    int x1 = element1.getX();
    int x2 = x1 + element1.getWidth();
    Element element2 = e2.getElement();
    int x3 = element2.getX();
    int x4 = x3 + element2.getWidth();
    // The comparisons are strict, so edges that only touch do not count. For example, x 0..100 and
    // x 100..150 do not overlap, and a zero-width element never overlaps anything.
    return x1 < x4 && x3 < x2;
  }

  /**
   * Check both elements have at least ony pixel vertical in common.
   *
   * @param e1 first element
   * @param e2 second element
   * @return true if bounding overlap vertical
   */
  private static boolean overlapsVertically( ElementLayout e1, ElementLayout e2 ) {
    Element element1 = e1.getElement();
    int y1 = element1.getY();
    int y2 = y1 + element1.getHeight();
    Element element2 = e2.getElement();
    int y3 = element2.getY();
    int y4 = y3 + element2.getHeight();
    // The same strict rule as the horizontal check, applied to y and height.
    return y1 < y4 && y3 < y2;
  }

}
