/* Log analyzer page: upload driver trace logs, analyze them into a workbook; the link comes as a message */

function showUploads() {
    return showUploaded('/LogUpload', 'uploads', 'uploaded log');
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/Analyze');
}

ready.then(async () => {
    const select = document.getElementById('template');
    fillSelect(select, JSON.parse(await call('OPTIONS', '/Analyze')));
    document.getElementById('upload').onclick = async () => {
        await uploadFiles('/LogUpload', document.getElementById('file'));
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
