/*
 * Builds an HTML report of the nodes in each node group whose name matches a configured pattern,
 * using the nnmnodegroup.ovpl command. The constructor loads the configuration first, because
 * createNodeList reads the group pattern from it. createNodeList lists the matching groups, then
 * runs one shell pipeline per group in parallel. The workers add to a shared map and a running
 * total. printHTML turns that map into a table, and main prints the elapsed time.
 */
import groovy.time.TimeCategory
import groovy.xml.MarkupBuilder

import groovyx.gpars.GParsPool

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.codehaus.groovy.runtime.StackTraceUtils

/**
 *
 * This class create a list of nodes (FQDN) with their group name 
 * from OV node groups (TLS Certicate Deployment)
 *
 * process steps: 
 * - read configuration file: config.cfg
 * - create a strings:
 *    - nnmnodegroup.ovpl -list | grep 'node group pattern' | sort -n | uniq
 *    - /opt/OV/bin/nnmnodegroup.ovpl -printNodes NG\ NAME | awk -F, '{print $1, $4}' | sort -n | uniq
 * - print an HTML report
 *
 */

class NGNodes {
  // Timer
  def timeSpent
  def poolSize = 10
  def today = new Date()

  // Create logger
  private static final Logger log = LogManager.getLogger(NGNodes.name)

  // Load Configuration
  String CFG_FILE = "config.cfg"
  /**
   * ConfigObject from ConfigSlurper; createNodeList reads its nodeGroupPattern setting.
   */
  def cfg

  /**
   * Load configuration file
   */
  NGNodes() {
    // The config is read eagerly, so a missing or unreadable file makes construction throw before
    // any command runs.
    cfg = readConfigFile()
  }

  /**
   * Read configuration file
   * @return Object
   */
  def readConfigFile() {
    try {
      // Load Configuration File
      def cfg = new ConfigSlurper().parse(new File(CFG_FILE).toURL())

      // Test if cfg is not null
      if (cfg) {
        log.info "The configuration files: ${CFG_FILE} was read correctly"
        return cfg
      } else {
        // Reached when the parsed ConfigObject has no settings, since Groovy truth treats an empty
        // one as false.
        log.error "Verify the content of the configuration file: ${CFG_FILE}"
        throw new RuntimeException("Verify the content of the configuration file: ${CFG_FILE}")
      }
    } catch (FileNotFoundException e) {
      log.error "The configuration file: ${CFG_FILE} was not found"
      StackTraceUtils.printSanitizedStackTrace(e)
      throw new RuntimeException("The configuration file: ${CFG_FILE} was not found")
    } catch (Exception e) {
      // This also catches the RuntimeException thrown for an empty file, so callers then see only
      // this generic message.
      log.error "Configuration file exception: ${e}"
      StackTraceUtils.printSanitizedStackTrace(e)
      throw new RuntimeException("Configuration file exception")
    }
  }

  /**
   * Create the list of monitored nodes from node groups
   * @return totalNodesNGrp, nodeNGrpList
   */
  def createNodeList() {
    // Empty Map
    def nodeNGrpList = [:]
    // The pattern goes to grep as one argument with no shell between, so it is read as a grep
    // regular expression.
    def ngPattern = cfg.nodeGroupPattern
    def totalNodesNGrp = 0
    // Create a node group list 
    def nGrp = ['nnmnodegroup.ovpl', '-list'].execute() | ['grep', "${ngPattern}"].execute() | ['sort', '-n'].execute() | ['uniq'].execute()
    // Each output line becomes one group name.
    def nGrpList = nGrp.text.split("\r|\n") as List
    // For DEBUG purposes
    println nGrpList

    /*

    For each node group, create a list of nodes and count it

    */
    
    GParsPool.withPool {
      // Each group runs on a pool thread, so the map's insertion order, and the report's row
      // order, can change between runs.
      nGrpList.eachParallel { ng ->
        def nodes = ['/opt/OV/bin/nnmnodegroup.ovpl', '-printNodes', "${ng}"].execute() | ['awk', '-F,', '{print $1, $4}'].execute() | ['sort', '-n'].execute() | ['uniq'].execute()

        // awk keeps comma fields 1 and 4, joined by a space; for example "host1,a,b,siteX" becomes
        // "host1 siteX".
        def nodeList = nodes.text.split("\r|\n") as List
        // Counts lines, so empty output still counts as 1 before the check below.
        def totalNodes = nodeList.size()

        // An empty output splits into a single empty entry
        if (nodeList.toString() == "[]") {
          println "--- empty ngrp ${ng} : ${totalNodes} - ${nodeList}"
          // Resetting to 0 keeps the key reading "(0)" and keeps the empty entry out of the grand
          // total.
          totalNodes = 0
        }
        // Shared by the parallel workers
        synchronized (nodeNGrpList) {
          // Fill MAP array with key value pairs. KEY is node group name
          nodeNGrpList.put("${ng} (${totalNodes})", nodeList)
          // Count total amount of nodes in node groups
          totalNodesNGrp = totalNodesNGrp + totalNodes
        }
        return totalNodesNGrp
      }
    }
    // Return
    return [totalNodesNGrp, nodeNGrpList]
  }

  /**
   * Print a nice HTML page
   */
  def printHTML(totalNodesNGrpIn, nodeNGrpListIn) {
    // Keys are "group (count)" strings built in createNodeList.
    Map nodeList = nodeNGrpListIn

    def writer = new StringWriter()
    def html = new MarkupBuilder(writer)

    html.html{
      head {
        style(type: "text/css","""   
          body {
            color: #333333;
            font-family: "Helvetica Neue",Helvetica,Arial,sans-serif;
            font-size: 11px;
            line-height: 18px;
            padding: 5px;
          }

          .th {
            background-color: #2B60DE;
            font-weight: bold;
            color: #FFFFFF;
          }
          .td {
            color: #FFFFFF;
            text-align: center;
          }
                   
          .footer {
            color: #747170;
            text-align: right;
          }
      """)
     }
    body{
      // The sum of all per-group counts.
      h3("    Total Number of node " + totalNodesNGrpIn)
      hr()
      br()
      table() {
        tr() {
          th(class: "th", "Server Name / IP")
          th(class: "th", "Site")
        }
        // One table row per node group.
        nodeList.each { nGrp, nList ->
          tr() {
            // Each node line is emitted as an h6 element inside the row's first cell.
            td {
              nList.each { node ->
                h6(node)
              }
            }
            td(class: "td", bgcolor: "green", nGrp)
          }
        }
       }
      br()
      hr()
      h6(class: "footer", "Contoso Monitoring INFRA")
    }
    }
    // The finished markup goes to standard output.
    println writer
  }

  /**
   * Main Method
   * @param arg list of arguments
   * @return void
   */
  static void main(String... args) {
    // Timer
    def timeSpent
    def timeStart = new Date()

    // Load MAIN class
    def main = new NGNodes()

    // create a list of nodes/Node group
    println "--- create monitored equipment list"
    // Multiple assignment takes apart the two-element list returned by createNodeList.
    def totalNodes, nodeList
    (totalNodes, nodeList) = main.createNodeList()

    // printHTML
    println "--- printHTML"
    main.printHTML(totalNodes,nodeList)

    // Elapsed time
    def timeEnd = new Date()
    // Gives a TimeDuration, which prints in human-readable form.
    timeSpent = TimeCategory.minus(timeEnd, timeStart)
    println "Spent ${timeSpent}"

  }
}
