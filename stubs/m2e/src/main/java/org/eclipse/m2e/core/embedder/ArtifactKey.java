/*
 * Stand-in for m2e's org.eclipse.m2e.core.embedder.ArtifactKey: group id, artifact id, version and classifier of an
 * artifact, equal when all four are.
 */
package org.eclipse.m2e.core.embedder;

import java.util.Objects;

public final class ArtifactKey {

  private final String groupId;
  private final String artifactId;
  private final String version;
  private final String classifier;

  public ArtifactKey(String groupId, String artifactId, String version, String classifier) {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.classifier = classifier;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  public String getClassifier() {
    return classifier;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ArtifactKey)) {
      return false;
    }
    ArtifactKey k = (ArtifactKey) o;
    return Objects.equals(groupId, k.groupId) && Objects.equals(artifactId, k.artifactId)
        && Objects.equals(version, k.version) && Objects.equals(classifier, k.classifier);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupId, artifactId, version, classifier);
  }

  @Override
  public String toString() {
    return groupId + ':' + artifactId + ':' + version + (classifier == null ? "" : ':' + classifier);
  }
}
