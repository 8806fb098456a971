/* Log analyzer page: upload driver trace logs, analyze them into a workbook; the link comes as a message */

async function showUploads() {
    const list = JSON.parse(await call('GET', '/LogUpload'));
    document.getElementById('uploads').replaceChildren(table(list.files.map(f => [f]), ['uploaded log']));
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/Analyze');
}

ready.then(async () => {
    const templates = JSON.parse(await call('OPTIONS', '/Analyze'));
    const select = document.getElementById('template');
    Object.keys(templates).forEach(t => select.appendChild(el('option', t)));
    document.getElementById('upload').onclick = async () => {
        for (const f of document.getElementById('file').files) {
            await fetch('/LogUpload?qqfile=' + encodeURIComponent(f.name),
                { method: 'POST', headers: { 'Content-Type': 'application/octet-stream' }, body: f });
        }
        showUploads();
    };
    document.getElementById('clear').onclick = async () => { await call('DELETE', '/LogUpload'); showUploads(); };
    document.getElementById('start').onclick = async () => {
        await call('PUT', '/Analyze', { templates: select.value, isAD: document.getElementById('isAD').checked });
        setTimeout(() => { showLog(); showMessages(); }, 3000);
    };
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/Analyze'); showLog(); };
    showUploads();
    showLog();
});
