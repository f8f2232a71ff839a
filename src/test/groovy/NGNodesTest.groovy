import org.junit.Test

import static org.junit.Assert.fail

/**
 * Tests of the report, the configuration, the node list and the HTML. They run from the project
 * root, so the constructor reads config.cfg there, and they need the nnmnodegroup.ovpl stand-in
 * installed by stubs/install with its shipped data.
 */
class NGNodesTest {
  // Groups of stubs/nodegroups.csv matching config.cfg's pattern, with their "node site" lines.
  static final Map EXPECTED = [
    'TLS Web (3)'  : ['web01.example.com Paris', 'web02.example.com Lyon', 'web03.example.com Paris'],
    'TLS Mail (2)' : ['mail01.example.com Lyon', 'mail02.example.com Nantes'],
    'TLS Empty (0)': ['']
  ]

  static String captureOut(Closure run) {
    def saved = System.out
    def buffer = new ByteArrayOutputStream()
    System.out = new PrintStream(buffer, true, 'UTF-8')
    try {
      run()
    } finally {
      System.out = saved
    }
    buffer.toString('UTF-8')
  }

  // Maps each table row's second cell to the h6 lines of its first cell.
  static Map rows(String out) {
    def html = new XmlSlurper().parseText(out.substring(out.indexOf('<html>'), out.indexOf('</html>') + 7))
    html.body.table.tr.tail().collectEntries { tr -> [tr.td[1].text(), tr.td[0].h6*.text()] }
  }

  @Test
  void constructorReadsConfigCfg() {
    assert new NGNodes().cfg.nodeGroupPattern == 'TLS'
  }

  @Test
  void missingOrEmptyConfigurationEndsInTheCodesErrors() {
    def ngNodes = new NGNodes()
    def file = File.createTempFile('config', '.cfg')
    ngNodes.CFG_FILE = file.path
    try {
      ngNodes.readConfigFile()
      fail 'an empty configuration file was accepted'
    } catch (RuntimeException e) {
      assert e.message == 'Configuration file exception'
    }
    file.delete()
    try {
      ngNodes.readConfigFile()
      fail 'a missing configuration file was accepted'
    } catch (RuntimeException e) {
      assert e.message == "The configuration file: ${file.path} was not found".toString()
    }
  }

  @Test
  void createNodeListCountsMatchingGroupsOnly() {
    def (total, nodeList) = new NGNodes().createNodeList()
    assert total == 5
    assert nodeList.collectEntries { key, nodes -> [key.toString(), nodes.sort()] } == EXPECTED
  }

  @Test
  void printHTMLPutsEachNodeLineInItsRowsFirstCell() {
    def out = captureOut {
      new NGNodes().printHTML(3, ['A (2)': ['a1 Paris', 'a2 Lyon'], 'B (1)': ['b1 Nice']])
    }
    def html = new XmlSlurper().parseText(out)
    assert html.body.h3.text().trim() == 'Total Number of node 3'
    assert html.body.h6*.text() == ['Contoso Monitoring INFRA']
    assert rows(out) == ['A (2)': ['a1 Paris', 'a2 Lyon'], 'B (1)': ['b1 Nice']]
  }

  @Test
  void mainPrintsTheReportAndTheTimeSpent() {
    def out = captureOut { NGNodes.main() }
    assert out.contains('Total Number of node 5')
    assert rows(out).collectEntries { key, nodes -> [key, nodes.sort()] } == EXPECTED
    assert out =~ /(?m)^Spent \d/
  }
}
