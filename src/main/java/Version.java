/*
 * Prints the module title and git build details read from a git.properties resource on the
 * classpath. The constructor loads that resource into a static Properties object, and the getters
 * read keys from it. A missing resource or a read error is printed to standard error, and the
 * getters then return null.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {

  private static final String TITLE = "DsModWriteFlatFile";

  /**
   * Static, so each new Version reloads it and replaces it for all instances.
   */
  private static Properties gitProperties;

  public Version() {
    readGitProperties();
  }

  public static void main(String[] args) {
    Version version = new Version();
    System.out.println("Title: " + version.getTitle());
    System.out.println("Branch: " + version.getBranch());
    System.out.println("BuildTime: " + version.getBuildTime());
    System.out.println("CommitIdShort: " + version.getCommitIdShort());
    System.out.println("CommitId: " + version.getCommitId());
    System.out.println("CommitTime: " + version.getCommitTime());
  }

  private void readGitProperties() {
    gitProperties = new Properties();
    // The class loader looks up the name relative to the classpath root; try-with-resources closes
    // the stream.
    try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("git.properties")) {
      if (inputStream != null) {
        gitProperties.load(inputStream);
      } else {
        // A missing resource leaves the properties empty, so every getter returns null.
        System.err.println("git.properties not found");
      }
    } catch (IOException e) {
      System.err.println("Error loading git.properties: " + e.getMessage());
    }
  }

  public String getTitle() {
    return TITLE;
  }

  public String getBranch() {
    return gitProperties.getProperty("git.branch");
  }

  public String getBuildTime() {
    return gitProperties.getProperty("git.build.time");
  }

  private String getCommitIdShort() {
    return gitProperties.getProperty("git.commit.id.abbrev");
  }

  private String getCommitId() {
    return gitProperties.getProperty("git.commit.id.full");
  }

  public String getCommitTime() {
    return gitProperties.getProperty("git.commit.time");
  }
}
