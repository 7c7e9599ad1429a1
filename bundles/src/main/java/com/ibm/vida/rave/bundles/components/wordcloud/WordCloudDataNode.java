/*
 * Extends the cloud layout node with an index, a color and the source datum.
 */
package com.ibm.vida.rave.bundles.components.wordcloud;

import com.ibm.vida.rave.ext.layout.cloud.CloudDataNode;

public class WordCloudDataNode extends CloudDataNode
{

  public int index;
  public Object  color;
  public Object  data;


}
