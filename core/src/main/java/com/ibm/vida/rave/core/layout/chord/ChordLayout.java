package com.ibm.vida.rave.core.layout.chord;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.util.Comparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A chord layout that will convert a two dimensional matrix representing the relationships where source to target and target to source are the same
 * into an arcs for each individual item and chords between each cooresponding index in the matrix.
 */
public class ChordLayout {
  private List<ChordData> _chords;
  private ArrayEx<GroupData> _groups;
  private int count = 0;
  private double _padding = 0;
  private SingleValueFunction<Double, Object> valueAccessor = DEFAULT_ACCESSOR_FN;
  Comparator<Object> _sortGroups;
  Comparator<Object> _sortSubgroups;
  private Comparator<Object> _sortChords;

  private List<? extends List<?>> _matrix;

  /**
   * Orders chords through the sort-chords comparator by the mean of their source and target
   * values.
   */
  private static class ChordsComparator implements Comparator<ChordData> {
    private final Comparator<Object> sortGroups;

    public ChordsComparator(Comparator<?> _sortGroups) {
      sortGroups = (Comparator<Object>) _sortGroups;
    }

    public int compare(ChordData a, ChordData b) {
      return sortGroups.compare(
    		  (a.source.value + a.target.value) / 2,
    		  (b.source.value + b.target.value) / 2);
    }
  }

  /**
   * Compares indices. For groups it compares the row sums at those indices; for subgroups it
   * compares the accessor values of the cells in one row.
   */
  private static class GroupAndSubGroupComparator implements Comparator<Number> {
    private final List<Object> dataToSort;
    private final SingleValueFunction<Double, Object> valGetFn;
    private final ChordLayout chord;
    private final boolean subGroup;

    public GroupAndSubGroupComparator(ChordLayout _chord, List<?> _dataToSort, boolean _subGroups, SingleValueFunction<Double, Object> theValGetFn) {
      dataToSort = (List<Object>)_dataToSort;
      chord = _chord;
      subGroup = _subGroups;
      valGetFn = theValGetFn;
    }

    public int compare(Number o1, Number o2) {
      if (!subGroup)
        return chord._sortGroups.compare(dataToSort.get(o1.intValue()),dataToSort.get(o2.intValue()));
      return chord._sortSubgroups.compare(
    		  valGetFn.getValue(dataToSort.get(o1.intValue())),
    		  valGetFn.getValue(dataToSort.get(o2.intValue())));
    }
  }

  /**
   * Rebuilds groups and chords from the matrix. Groups are laid out in sorted order, each split
   * into subgroups in the sorted order of its row, with padding after each group.
   */
  private void relayout() {
    OMap<String,SubGroupData> subgroups = new OMap<String,SubGroupData>();
    ArrayEx<Double> groupSums = new ArrayEx<Double>();
    Number[] groupIndex = Rave.range(count).toArray(new Number[]{});
    Number[][] subgroupIndex = new Number[count][];
    _chords = new ArrayList<ChordData>();
    _groups = new ArrayEx<GroupData>();

    // At this point k holds the total of all cells; it is turned into radians per unit below.
    double k = 0;
    for (int i = -1; ++i < count;) {
      double x = 0;
      for (int j = -1; ++j < count;)
    	x += valueAccessor.getValue(_matrix.get(i).get(j));
      groupSums.set(i, x);
      subgroupIndex[i] = Rave.range(count).toArray(new Number[]{});
      k += x;
    }

	// sort groups...
	if (_sortGroups != null) {
      Arrays.sort(groupIndex, new GroupAndSubGroupComparator(this, groupSums, false, valueAccessor));
	}

    // sort subgroups
    if (_sortSubgroups != null) {
      for (int i = 0 ; i < subgroupIndex.length; i++) {
		  Number[] subgroupRow = subgroupIndex[i];
        Arrays.sort(subgroupRow, new GroupAndSubGroupComparator(this, _matrix.get(i), true, valueAccessor));
	  }
    }


    // convert the sum to scaling factor
    k = (2 * Math.PI - _padding * count) / k;

    // Example for k: a total of 10, four groups and a padding of 0.1 give (2π − 0.4) / 10 radians
    // per unit.
    double x = 0;
    // compute the chord subgroups
    for (int i = -1; ++i < count;) {
      double x0 = x;
      int di = 0, j = -1;
      while (++j < count) {
    	// di is the group at sorted position i, and dj is the column at sorted position j of that
    	// group's row.
    	di = ObjectConverter.toInt(groupIndex[i]);
    	int dj = ObjectConverter.toInt(subgroupIndex[di][j]);
        double v = valueAccessor.getValue(_matrix.get(di).get(dj));
        double oldX = x;
        double newX = x = x + v * k;
        // Keyed "row-column" so that the chord pass can find both directions of a pair.
        subgroups.put(di + "-" + dj, new SubGroupData(
        		di,
        		dj,
        		oldX,  // start angle
        		newX,  // end angle
        		v,     // value
        		_matrix.get(di).get(dj))); //datum
      }
      // The angle span divided by k gives back the row sum. Group info is taken from the row's
      // first cell when it is a MatrixDataStruct.
      _groups.set(di, new GroupData(
    		  di, 
    		  x0, 
    		  x, 
    		  (x - x0) / k,
    		  (_matrix.get(di).get(0) instanceof MatrixDataStruct) 
    		  ? ((MatrixDataStruct)_matrix.get(di).get(0)).sourceGroupInfo 
    		  : null));
      // Padding follows every group, the last one included, which is why padding times count was
      // taken out of 2π.
      x += _padding;
    }

    // generate chords for each box
    for (int i = -1; ++i < count;)
      for (int j = i - 1; ++j < count;) {
        SubGroupData source = subgroups.get(i + "-" + j),
          target = subgroups.get(j + "-" + i);
        // A pair with nothing in either direction gets no chord.
        if (source.value != 0 || target.value != 0) {
          ChordData cd = new ChordData();
          // The larger cell becomes the source; on a tie the row-i cell does.
          if (source.value < target.value) {cd.source = target; cd.target = source;}
          else { cd.source = source; cd.target = target; }
          cd.originalData = (_matrix.get(i).get(j) instanceof MatrixDataStruct)
        		  	? ((MatrixDataStruct)_matrix.get(i).get(j)).originalData
        		  	: null; 
          _chords.add(cd);
        }
      }

      if (_sortChords != null) resort();

  }

  
  public void resort() { Collections.sort(_chords, new ChordsComparator(_sortChords)); }
  
  /**
   * Accessor to get or set the matrix the layout works against
   * @param matrix The matrix to compute the layout from
   * @return The instance of it self, for chaining
   */
  public ChordLayout matrix(List<? extends List<?>> matrix) {
    _matrix = matrix;
    count = matrix.size();
    // Clears the cached results; the groups and chords getters rebuild them on their next call.
    _chords = null;
    _groups = null;
    return this;
  }
  
  /**
   * Getter for the matrix the laytou will compute from
   * @return The matrix used for this layout process
   */
  public List<? extends List<?>> matrix() { return _matrix; }
  
  /**
   * The value accessor defines how to interpret values from the matrix given, this may not be needed for simple single values from the matrix, but needed if
   * the entries cannot be converted to numbers directly
   * @param valueFn The ValueFunction to apply to the data from the matrix
   * @return The instance of itself, for chaining
   */
  public SingleValueFunction<Double, Object> value() { return valueAccessor; }
  public ChordLayout value(SingleValueFunction<Double, Object> valueFn) {
	valueAccessor = valueFn;
    _chords = null;
    _groups = null;
    return this;
  }
  
  /**
   * The padding in radian between each arc data
   * @param padding The padding in radian
   * @return The instance of itself, for chaining
   */
  public ChordLayout padding(double padding) {
    _padding = padding;
    _chords = null;
    _groups = null;
    return this;
  }
  public double padding() { return _padding; }
  
  /**
   * Comparator used to sort the overall arcs for the matrix, by default they are not sorted. it will not recompute until the next accesor of
   * the groups data (chorddata::groups())
   * @param sortGroupFn comparator function, see (rave::less)
   * @return The instance of itself for chaining
   */
  public Comparator<?> sortGroups() { return _sortGroups; }
  public ChordLayout sortGroups(Comparator<?> sortGroupFn) {
    _sortGroups = (Comparator<Object>)sortGroupFn;
    _chords = null;
    _groups = null;
    return this;
  }
  
  /**
   * Comparable function used to sort the subgroups, by default they are not sorted. it will not recompute until the next accessor of the 
   * chords data (chorddata::chords())
   * @param sortSubGroupFn comparable function, see (rave::less)
   * @return The instance of itself for chaining
   */
  public Comparator<?> sortSubgroups() { return _sortSubgroups; }
  public ChordLayout sortSubgroups(Comparator<?> sortSubGroupFn) {
    _sortSubgroups = (Comparator<Object>)sortSubGroupFn;
    // Only the chords cache is cleared; the next call to the chords getter runs the rebuild.
    _chords = null;
    return this;
  }
  
  /**
   * Sort for the chord between the different regions, by default it will not be sorted, in which case the order they are added would be the order they are in the returned chorddata.chords() list
   * @param sortChordsFn Comparator function on how to sort between two chords, see (rave::less)
   * @return The instance of itself for chaining
   */
  public Comparator<?> sortChords() { return _sortChords; }
  public ChordLayout sortChords(Comparator<?> sortChordsFn) {
    _sortChords = (Comparator<Object>)sortChordsFn;
    // Cached chords are re-sorted in place without a relayout. With no cache, relayout applies the
    // sort itself.
    if (_chords != null)
      resort();
    return this;
  }

  private static SingleValueFunction<Double, Object> DEFAULT_ACCESSOR_FN = new SingleValueFunction<Double, Object>() {
    public Double getValue(Object d) { return ObjectConverter.toDouble(d); }
  };

  /** 
   * Create a new chord layout
   */
  public ChordLayout() {
	// The getters reach the layout through self, not through their context argument.
	final ChordLayout self = this;
	
	/** A getter for the groups arcs data */
    groups =
	new GetterValueFunction<ArrayEx<GroupData>>() {
		public ArrayEx<GroupData> getValue(ChordLayout context) {
 		    if (self._groups == null) self.relayout();
		    return self._groups;
		}
	};
			
    /** A getter for the chords data */
	chords = 
		new GetterValueFunction<List<ChordData>>() {
			public List<ChordData> getValue(ChordLayout context) {
			    if (self._chords == null) self.relayout();
			    return self._chords;
			}
		};
    
  }
  
  @FunctionClass(value="getValue", contextInvocation=true)
  @SwiftClosure("getValue")
	public interface GetterValueFunction<T> {
	  public T getValue(ChordLayout context);
  }
  
  
  
  public GetterValueFunction<ArrayEx<GroupData>> groups;  
  public GetterValueFunction<List<ChordData>> chords;
}
